/*
 * Cancels work on one media item by first passing its exec listener to AudioCommandRunner.cancel.
 * It then launches a coroutine on the main dispatcher that sets the item to CANCELED, with zero
 * progress and no wrapper.
 */
package com.fenvaro.videotoolbase.transition

import com.fenvaro.videotoolbase.data.MediaItem
import com.fenvaro.videotoolbase.data.MediaStatus
import transcode.AudioCommandRunner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class InitCommonCancelHandler(
    private val cmdExecListener: CmdExecListener,
    private val scope: CoroutineScope,
    private val item: MediaItem,
) {
    fun cancelTransition(e: Throwable) {
        AudioCommandRunner.cancel(cmdExecListener)
        // The reset is launched, not run inline, so a caller that reads the item straight after
        // this returns may still see the old status, progress and wrapper.
        scope.launch(Dispatchers.Main) {
            item.status = MediaStatus.CANCELED
            item.progress = 0f
            item.cmdExecWrapper = null
        }
    }
}
