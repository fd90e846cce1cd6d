/*
 * A cancellation handler that ignores the cause and calls CommandExecutor.cancel with the stored
 * callback.
 */
package com.fenvaro.videotoolbase.transition

import command.CommandExecutor

class TranscodeCancelHandler(
    private val callback: MediaTransitionHelper.TranscodeCallback?
) : (Throwable?) -> Unit {

    override fun invoke(cause: Throwable?) {
        cancelTask()
    }

    private fun cancelTask() {
        CommandExecutor.cancel(callback)
    }

}
