/*
 * Keeps one tool screen's session in a ViewModel: the tool flag, chosen sources, the copies a run
 * works on, its counters and its results. prepareTranscode builds the copies and resets counters
 * and results; enqueueTranscode then stamps them with format, size and bit rate; finishTranscode
 * clears the transcoding flag. The LiveData fields are set with setValue, so these methods belong
 * on the main thread. isVideoOutput keeps the flag's high byte: 12544 is 0x3100, so 12544 to 12799
 * count as video.
 */
package viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenvaro.videotoolbase.data.MediaItem

/**
 * The session of one tool screen (activity-scoped): the tool code, the chosen sources, the copies
 * to transcode with the output name and format, and the results.
 */
class TranscodeState : ViewModel() {
    /** The tool (12544.. video tools, 12800.. audio tools). */
    var transcodeActionFlag = 0

    /** 1 when the caller asked for the result back (the screen then finishes with it); 0 from the picker. */
    var specialTranscodeActionFlag = 0

    /** Opened by another app with its media, not from the picker. */
    var isExternalLaunch = false

    var needStartHomeActivity = true

    /** The launching tool screen asks for the media permissions before it loads its source. */
    var needPermission = false

    /** The chosen sources. */
    val selectedItems = MutableLiveData<List<MediaItem>>(emptyList())

    /** The source being edited. */
    val selectedItem = MutableLiveData<MediaItem?>()

    /** Which of the chosen sources is edited (-1: none yet). */
    var editIndex = -1

    /** The items a run transcodes (edit copies of the chosen sources). */
    var items: MutableList<MediaItem> = mutableListOf()

    /** The saved results of the last run, in the order they were saved. */
    val results = MutableLiveData<List<MediaItem>>(emptyList())

    /**
     * failedItems, totalCount and savedCount restart with each prepareTranscode.
     */
    val failedItems = MutableLiveData<List<MediaItem>>(emptyList())
    val totalCount = MutableLiveData(0)
    val savedCount = MutableLiveData(0)

    /** Set while a run goes on; a second run is refused until it is cleared. */
    var transcoding = false

    /** Output options: format (extension), GIF frame rate and scale, quality. */
    var outputFormat = ""
    /** The video tools' output size; null keeps the source's. */
    var outputSize: util.VideoSize? = null
    val frameCount = MutableLiveData(10)
    val scale = MutableLiveData(1f)
    /**
     * The share of the bit rate that enqueueTranscode applies: 1 keeps it, 0.5 halves it.
     */
    val progress = MutableLiveData(1f)

    var showAds = true
    var adType = 1

    private var outputName: String? = null

    fun outputName() = outputName

    fun setOutputName(name: String?) {
        outputName = name
    }

    /** How many sources a tool needs: two to splice or mix, else one. */
    val minSelectCount get() = if (transcodeActionFlag == 12802 || transcodeActionFlag == 12803) 2 else 1

    /** Video results (the 0x31xx tools) rather than audio ones. */
    fun isVideoOutput() = transcodeActionFlag and 0xff00 == 0x3100

    /** The copies to transcode: the edited item, else each chosen source. */
    fun prepareTranscode() {
        // The edited item wins: with selectedItem set, only it is copied, even when three sources
        // are chosen.
        val sources = selectedItem.value?.let { listOf(it) } ?: selectedItems.value.orEmpty()
        // Replaces the previous run's items rather than adding to them.
        items = sources.map { it.deepCopy() }.toMutableList()
        totalCount.value = items.size
        savedCount.value = 0
        // An empty results list also makes outputPath empty until a result is saved.
        results.value = emptyList()
        failedItems.value = emptyList()
    }

    /** Forgets the chosen sources. */
    fun clearSelection() {
        selectedItems.value = emptyList()
        // selectedItem must be cleared too, or prepareTranscode would still copy it.
        selectedItem.value = null
    }

    /** The folder the results were saved in. */
    fun outputPath(): String = results.value?.firstOrNull()?.path?.substringBeforeLast('/').orEmpty()

    /** A run has ended: the next may start. */
    fun finishTranscode() {
        // Counters and results stay until the next prepareTranscode.
        transcoding = false
    }
}
