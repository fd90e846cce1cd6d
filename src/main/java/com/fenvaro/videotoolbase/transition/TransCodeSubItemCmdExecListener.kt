/*
 * Bridges a command's callbacks to a suspended caller. Each terminal callback posts item cleanup
 * to the main dispatcher through scope, then resumes the continuation: true only on success, false
 * on cancel or failure. Progress values are forwarded to the progress callback on the main
 * dispatcher and never touch the continuation.
 */
package com.fenvaro.videotoolbase.transition

import command.CommandListener
import com.fenvaro.videotoolbase.data.MediaItem
import log.LogUtil
import kotlin.Result
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TransCodeSubItemCmdExecListener(
    private val continuation: CancellableContinuation<Boolean>,
    private val scope: CoroutineScope,
    private val item: MediaItem,
    private val progress: (Float) -> Unit
):CommandListener {
    override fun onCancel() {
        LogUtil.debug("MediaTransitionHelper", "simpleGetTranscodeFile onCancel")

            scope.launch(Dispatchers.Main) {
                TransCodeSubItemOnCancel(item, progress).invoke(this)
            }

        // The isActive check stops a second terminal callback, or one arriving after the waiting
        // coroutine ended, from resuming the continuation again, since resuming twice throws.
        if (continuation.isActive) {
            continuation.resumeWith(Result.success(false))
        }
    }

    override fun onSuccess() {
        LogUtil.debug("MediaTransitionHelper", "simpleGetTranscodeFile onSuccess")
        // When the waiting coroutine was cancelled, success skips its cleanup, so
        // item.cmdExecWrapper is left set and progress is not pushed to 1.
        if (continuation.isCancelled) {
            LogUtil.debug("MediaTransitionHelper", "block.isCancelled ")
            return
        }
            scope.launch(Dispatchers.Main) {
                TransCodeSubItemOnSuccess(item, progress).invoke(this)
            }

        if (continuation.isActive) {
            continuation.resumeWith(Result.success(true))
        }
    }

    override fun onFailure() {
        LogUtil.debug("MediaTransitionHelper", "simpleGetTranscodeFile onFailure")
            scope.launch(Dispatchers.Main) {
                TransCodeSubItemOnFailure(item, progress).invoke(this)
            }

        if (continuation.isActive) {
            continuation.resumeWith(Result.success(false))
        }
    }

    override fun onProgress(f: Float) {
        LogUtil.debug("MediaTransitionHelper", "simpleGetTranscodeFile $f")
            scope.launch(Dispatchers.Main) {
                TransCodeSubItemOnProgress(progress, f).invoke(this)
            }

    }
}
