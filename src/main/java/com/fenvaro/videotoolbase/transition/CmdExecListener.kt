/*
 * Turns the command callbacks for one media item into item state changes, listener events and one
 * result for a suspended coroutine. Each callback moves to the main dispatcher in the given scope
 * before it touches the item, so item fields change and the listener is called there. Cancel and
 * failure restore oldProgress and resume the coroutine with false. Success runs the saving step
 * supplied through callback, then resumes with whether that step returned an item.
 */
package com.fenvaro.videotoolbase.transition

import com.fenvaro.videotoolbase.data.MediaItem
import com.fenvaro.videotoolbase.data.MediaStatus
import command.CommandListener
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import log.LogUtil
import kotlin.coroutines.resume

private const val TAG = "MediaTransitionHelper"

/**
 * index is passed unchanged to every listener call. block is resumed at most once, because each
 * resume is guarded by isActive.
 */
class CmdExecListener(
    private val item: MediaItem,
    private val scope: CoroutineScope,
    private val block: CancellableContinuation<Boolean>,
    private val oldProgress: Float,
    private val callback: ((MediaItem?) -> Unit) -> Unit,
    private val listener: MediaTransitionHelper.TranscodeListener?,
    private val index: Int
) : CommandListener {
    override fun onCancel() {
        LogUtil.warn(
            TAG,
            "onCancel: ${item.name}"
        )
        scope.launch(Dispatchers.Main) {
            item.status = MediaStatus.CANCELED
            item.progress = oldProgress
            item.transcodeTask = null
            listener?.onItemError(index, item)
            // A second resume of the same continuation throws, so this check lets a late or
            // repeated callback pass quietly.
            if (block.isActive) {
                block.resume(false)
            }
        }
    }

    override fun onSuccess() {
        LogUtil.info(TAG, "onSuccess: ${item.name}")
        scope.launch(Dispatchers.Main) {
            // If the waiting coroutine was already cancelled, nothing is saved and the listener is
            // not told. The item only returns to its earlier progress.
            if (block.isCancelled) {
                LogUtil.debug(TAG, "block.isCancelled ")
                item.status = MediaStatus.CANCELED
                item.progress = oldProgress
                item.transcodeTask = null
            } else {
                item.status = MediaStatus.SAVING
                // The saving step reports the saved item, or null when saving failed
                callback { outputPath ->
                    scope.launch(Dispatchers.Main) {
                        if (outputPath == null) {
                            LogUtil.debug(
                                TAG,
                                "saving failed ${item.name} "
                            )
                            item.status = MediaStatus.FAILED
                            item.progress = oldProgress
                            item.transcodeTask = null
                            listener?.onItemError(index, item)
                        } else {
                            LogUtil.debug(
                                TAG,
                                "saving success ${outputPath.outputPath} "
                            )
                            item.status = MediaStatus.FINISH
                            item.progress = 1f
                            item.transcodeTask = null
                            listener?.onItemTranscoded(
                                index,
                                item,
                                outputPath
                            )
                        }
                        // Resumes with true only when saving returned an item, so the awaiting
                        // code sees a failed save as false.
                        if (block.isActive) {
                            block.resume(outputPath != null)
                        }
                    }
                }
            }

        }
    }

    override fun onFailure() {
        LogUtil.warn(
            TAG,
            "onFailure: ${item.name}"
        )
        scope.launch(Dispatchers.Main) {
            // This differs from onCancel only in the status it sets, FAILED instead of CANCELED.
            item.status = MediaStatus.FAILED
            item.progress = oldProgress
            item.transcodeTask = null
            listener?.onItemError(index, item)
            if (block.isActive) {
                block.resume(false)
            }
        }
    }

    override fun onProgress(p: Float) {
        LogUtil.debug(TAG, "onProgress: ${item.name} ${p}")
        scope.launch(Dispatchers.Main) {
            // Scales the remaining range after oldProgress, kept below completion
            item.progress = ((p + oldProgress * (1 - p)) * 0.99f).coerceAtMost(0.99f)
            listener?.onItemProgress(
                index,
                item,
                item.progress
            )
        }
    }
}
