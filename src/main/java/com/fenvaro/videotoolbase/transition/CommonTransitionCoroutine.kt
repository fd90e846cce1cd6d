/*
 * Marks one media item as started: it wraps the exec listener in a CmdExecWrapper stored on the
 * item and sets the status to STARTED. Then it tells the optional listener, passing the item's
 * index. The wrapper and status are set before the callback, so a listener that reads the item
 * sees the started state.
 */
package com.fenvaro.videotoolbase.transition

import com.fenvaro.videotoolbase.data.MediaItem
import com.fenvaro.videotoolbase.data.MediaStatus
import com.fenvaro.videotoolbase.transition.MediaTransitionHelper.CmdExecWrapper
import com.fenvaro.videotoolbase.transition.MediaTransitionHelper.TranscodeListener

internal class CommonTransitionCoroutine(
    private val item: MediaItem,
    private val cmdExecListener: CmdExecListener,
    private val listener: TranscodeListener?,
    private val index: Int
) {
    fun runSuspend() {
        item.cmdExecWrapper = CmdExecWrapper(cmdExecListener)
        item.status = MediaStatus.STARTED
        listener?.onItemStarted(index, item)
    }
}
