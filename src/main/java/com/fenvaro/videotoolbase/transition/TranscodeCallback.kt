/*
 * Bridges a CommandListener to a suspended caller. Cancel and failure resume the continuation with
 * false, success resumes it with true, and progress is only logged. Each resume first checks
 * isActive, so a later callback is ignored after the first one has resumed the continuation.
 */
package com.fenvaro.videotoolbase.transition

import log.LogUtil
import command.CommandListener
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class TranscodeCallback(private val continuation: CancellableContinuation<Boolean>) : CommandListener {
    override fun onCancel() {
        LogUtil.debug("MediaTransitionHelper", "simpleGetTranscodeFile onCancel")
        if (continuation.isActive) {
            continuation.resume(false)
        }
    }

    override fun onSuccess() {
        LogUtil.debug("MediaTransitionHelper", "simpleGetTranscodeFile onSuccess")
        // A cancelled continuation only gets a log line. The isActive check below still stops a
        // resume when an earlier callback has already completed it.
        if (continuation.isCancelled) {
            LogUtil.debug("MediaTransitionHelper", "block.isCancelled ")
            return
        } else if (continuation.isActive) {
            continuation.resume(true)
        }
    }

    override fun onFailure() {
        LogUtil.debug("MediaTransitionHelper", "simpleGetTranscodeFile onFailure")
        if (continuation.isActive) {
            continuation.resume(false)
        }
    }

    override fun onProgress(progress: Float) {
        LogUtil.debug("MediaTransitionHelper", "simpleGetTranscodeFile $progress")
    }
}
