/*
 * Handles an error passed to it by cancelling the command registered under the given listener
 * through CommandExecutor, then marking the media item CANCELED.
 */
package com.fenvaro.videotoolbase.transition

import command.CommandExecutor
import com.fenvaro.videotoolbase.data.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class TransCodeSubItemCancelOnError(
    private val cmdExecListener: TransCodeSubItemCmdExecListener,
    private val scope: CoroutineScope,
    private val item: MediaItem
) :
    (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) {
        CommandExecutor.cancel(cmdExecListener)
        // Status is changed on the main dispatcher, matching the thread the other sub-item steps
        // use for the item.
        scope.launch(Dispatchers.Main) {
            TransCodeSubItemMarkCanceled(item).invoke(this)
        }
    }
}
