package viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenvaro.videotoolbase.data.MediaItem

/**
 * The session of one tool screen (activity-scoped): the tool code, the chosen sources, the copies
 * to transcode with the output name and format, and the results.
 */
class TranscodeState : ViewModel() {
    /** The items a run transcodes (edit copies of the chosen sources). */
    var items: List<MediaItem> = emptyList()

    /** The saved results of the last run, in the order they were saved. */
    val results = MutableLiveData<List<MediaItem>>(emptyList())

    /** Set while a run goes on; a second run is refused until it is cleared. */
    var transcoding = false

    private var outputName: String? = null

    fun outputName() = outputName

    fun setOutputName(name: String?) {
        outputName = name
    }
}
