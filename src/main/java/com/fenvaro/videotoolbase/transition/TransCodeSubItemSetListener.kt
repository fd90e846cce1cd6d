/*
 * Attaches the listener to the item as a MediaTransitionHelper.CmdExecWrapper; the success,
 * failure and cancel steps later reset that field to null.
 */
package com.fenvaro.videotoolbase.transition

import com.fenvaro.videotoolbase.data.MediaItem
import kotlinx.coroutines.CoroutineScope

internal class TransCodeSubItemSetListener(
    private val item: MediaItem,
    private val cmdExecListener: TransCodeSubItemCmdExecListener
) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        item.cmdExecWrapper = MediaTransitionHelper.CmdExecWrapper(cmdExecListener)
    }
}
