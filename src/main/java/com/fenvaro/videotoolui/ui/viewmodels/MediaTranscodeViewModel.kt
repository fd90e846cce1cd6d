/*
 * Runs one media transcode at a time on a background coroutine and passes its per-item events on
 * to registered listeners. transcodeMedia maps an integer code to one of four
 * MediaTransitionHelper entry points and a mode number. Each entry point is given a
 * TranscodeEventForwarder, which forwards every callback and adds each saved item to one shared
 * list that is published through the state's results. The cancelled flag is shared:
 * cancelTranscode sets it, the forwarder reports it through isCancelled, and the final
 * onTranscodeFinished step is skipped while it is set.
 */
package com.fenvaro.videotoolui.ui.viewmodels

import android.app.Application
import android.app.Dialog
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolbase.data.MediaItem
import com.fenvaro.videotoolbase.transition.MediaTransitionHelper
import permission.PermissionRequest
import viewmodel.TranscodeState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MediaTranscodeViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Set by transcodeMedia and set to null by cancelTranscode and by the finish step.
     */
    private var transcodeJob: Job? = null

    /**
     * Listeners are notified in the order they were added, both for forwarded item events and for
     * onTranscodeFinished.
     */
    private val listeners = mutableListOf<TranscodeListener>()

    /**
     * Reset to false at each start, reported to the helper through isCancelled, and checked on the
     * main thread before finish callbacks run.
     */
    private var cancelled = false

    var dialog: Dialog? = null

    /**
     * Only the single-item path reads this, with a non-null assertion, so codes 12802 and 12803
     * throw inside the coroutine if it is still null.
     */
    var mediaItem: MediaItem? = null

    lateinit var permissionsFlow: PermissionRequest

    fun addListener(listener: TranscodeListener) = listeners.add(listener)

    fun removeListener(listener: TranscodeListener) = listeners.remove(listener)

    /**
     * The flag is what the helper sees through isCancelled. The job cancel stops the coroutine
     * itself, including the pause and the main-thread finish step.
     */
    fun cancelTranscode() {
        cancelled = true
        transcodeJob?.cancel()
        transcodeJob = null
    }

    fun transcodeMedia(frameIndex: Int, baseViewModel: TranscodeState) {
        // A second request while one is running is ignored; the flag is cleared when the run ends.
        if (baseViewModel.transcoding) {
            return
        }
        // Set before the launch, so a second call made before the coroutine starts is already
        // rejected.
        baseViewModel.transcoding = true
        // A run cancelled earlier leaves this true, and without the reset a new run would skip its
        // finish callbacks.
        cancelled = false
        // viewModelScope cancels this job when the ViewModel is cleared.
        transcodeJob = viewModelScope.launch(Dispatchers.IO) {
            // One list shared by every item callback of this run, so results shows all items saved
            // so far and not only the latest.
            val transcodedItems = mutableListOf<MediaItem>()
            // Pick the transcode path and its mode from the tool code
            when (frameIndex) {
                12544 -> {
                    transcodeBatchTertiary(baseViewModel, transcodedItems, 7)
                }
                12545 -> {
                    transcodeBatchTertiary(baseViewModel, transcodedItems, 0)
                }
                12546 -> {
                    transcodeBatchTertiary(baseViewModel, transcodedItems, 2)
                }
                12548 -> {
                    transcodeBatchTertiary(baseViewModel, transcodedItems, 1)
                }
                12549 -> {
                    transcodeBatchTertiary(baseViewModel, transcodedItems, 3)
                }
                12551 -> {
                    transcodeBatchSecondary(baseViewModel, transcodedItems, 0)
                }
                12552 -> {
                    transcodeBatchTertiary(baseViewModel, transcodedItems, 4)
                }
                12553 -> {
                    transcodeBatchTertiary(baseViewModel, transcodedItems, 6)
                }
                12801 -> {
                    transcodeBatchPrimary(baseViewModel, transcodedItems, 1)
                }
                12802 -> {
                    transcodeSingleItem(baseViewModel, transcodedItems, 2)
                }
                12803 -> {
                    transcodeSingleItem(baseViewModel, transcodedItems, 3)
                }
                else -> {
                    // Any code not listed above, for example 12547 or 12800, falls through to the
                    // primary batch with mode 0.
                    transcodeBatchPrimary(baseViewModel, transcodedItems, 0)
                }
            }
            delay(500L)
            // Finish listeners run on the main thread after a 500 ms pause, and only if no cancel
            // was requested meanwhile.
            withContext(Dispatchers.Main) {
                if (cancelled) {
                    return@withContext
                }
                listeners.forEach {
                    transcodeJob = null
                    it.onTranscodeFinished()
                }
            }

        }
        // Completion handlers run on normal end, on an exception and on cancellation, so the
        // transcoding flag is always released. If the job has already finished, the handler runs
        // at once.
        transcodeJob?.invokeOnCompletion { baseViewModel.transcoding = false }
    }

    /**
     * Transcodes every item in the state to the primary output. The override calls super first, so
     * listeners hear about an item before it is added to results.
     */
    private suspend fun transcodeBatchPrimary(viewModel: TranscodeState, transcodedItems: MutableList<MediaItem>, desLink: Int) {
        val items = viewModel.items
        val outputName = viewModel.outputName()
        MediaTransitionHelper.batchTranscodePrimary(
            getApplication(), viewModelScope, items, outputName, Config.primaryOutput(), desLink, object : TranscodeEventForwarder() {
                override fun onItemTranscoded(
                    index: Int,
                    originItem: MediaItem,
                    savedItem: MediaItem
                ) {
                    super.onItemTranscoded(index, originItem, savedItem)
                    transcodedItems += savedItem
                    // results is given the same growing list instance on each call, not a copy.
                    viewModel.results.value = transcodedItems
                }
            })
    }

    /**
     * Same flow as the primary batch, but uses the tertiary entry point and output.
     */
    private suspend fun transcodeBatchTertiary(viewModel: TranscodeState, transcodedItems: MutableList<MediaItem>, desLink: Int) {
        val items = viewModel.items
        val outputName = viewModel.outputName()
        MediaTransitionHelper.batchTranscodeTertiary(
            getApplication(), viewModelScope, items, outputName, Config.tertiaryOutput(), desLink, object : TranscodeEventForwarder() {
                override fun onItemTranscoded(
                    index: Int,
                    originItem: MediaItem,
                    savedItem: MediaItem
                ) {
                    super.onItemTranscoded(index, originItem, savedItem)
                    transcodedItems += savedItem
                    viewModel.results.value = transcodedItems
                }
            })
    }

    /**
     * Same flow as the primary batch, but uses the secondary entry point and output.
     */
    private suspend fun transcodeBatchSecondary(viewModel: TranscodeState, transcodedItems: MutableList<MediaItem>, desLink: Int) {
        val items = viewModel.items
        val outputName = viewModel.outputName()
        MediaTransitionHelper.batchTranscodeSecondary(
            getApplication(), viewModelScope, items, outputName, Config.secondaryOutput(), desLink, object : TranscodeEventForwarder() {
                override fun onItemTranscoded(
                    index: Int,
                    originItem: MediaItem,
                    savedItem: MediaItem
                ) {
                    super.onItemTranscoded(index, originItem, savedItem)
                    transcodedItems += savedItem
                    viewModel.results.value = transcodedItems
                }
            })
    }

    /**
     * Unlike the batch paths, this also passes the chosen mediaItem together with the full item
     * list and uses the primary output.
     */
    private suspend fun transcodeSingleItem(viewModel: TranscodeState, transcodedItems: MutableList<MediaItem>, desLink: Int) {
        val items = viewModel.items
        val outputName = viewModel.outputName()
        MediaTransitionHelper.singleTranscode(
            getApplication(), viewModelScope, items, outputName, mediaItem!!, Config.primaryOutput(), desLink, object : TranscodeEventForwarder() {
                override fun onItemTranscoded(
                    index: Int,
                    originItem: MediaItem,
                    savedItem: MediaItem
                ) {
                    super.onItemTranscoded(index, originItem, savedItem)
                    transcodedItems += savedItem
                    viewModel.results.value = transcodedItems
                }
            })
    }

    /**
     * Base for the four helper listeners. It forwards every event to all registered listeners and
     * answers isCancelled from the shared flag, while subclasses only add the collecting of saved
     * items. It is inner so that it can read cancelled and listeners.
     */
    abstract inner class TranscodeEventForwarder : MediaTransitionHelper.TranscodeListener {

        /**
         * This call is how cancelTranscode becomes visible to the helper.
         */
        override fun isCancelled() = cancelled

        override fun onItemTranscoded(
            index: Int,
            originItem: MediaItem,
            savedItem: MediaItem
        ) {
            listeners.forEach { it.onItemTranscoded(index, originItem, savedItem) }
        }

        override fun onItemStarted(index: Int, mediaItem: MediaItem) {
            listeners.forEach { it.onItemStarted(index, mediaItem) }
        }

        override fun onItemProgress(index: Int, mediaItem: MediaItem, progress: Float) {
            listeners.forEach { it.onItemProgress(index, mediaItem, progress) }
        }

        override fun onItemError(index: Int, mediaItem: MediaItem) {
            listeners.forEach { it.onItemError(index, mediaItem) }
        }

        override fun onItemFinished(index: Int, mediaItem: MediaItem) {
            listeners.forEach { it.onItemFinished(index, mediaItem) }
        }

    }

    /**
     * Listeners are cleared before the cancel, so none is notified afterward. The cleanup runs in
     * GlobalScope because viewModelScope is cancelled when the ViewModel is cleared.
     */
    override fun onCleared() {
        listeners.clear()
        cancelTranscode()
        GlobalScope.launch(Dispatchers.IO) {
            Config.cleanUp(getApplication())
        }
    }

    /**
     * Adds one end-of-run callback to the helper's per-item events. It is called on the main
     * thread and is skipped when the run was cancelled.
     */
    interface TranscodeListener : MediaTransitionHelper.TranscodeListener {

        fun onTranscodeFinished()

    }

}
