/*
 * Reports a finished clip item to the optional listener with its position, and does nothing when
 * no listener was given.
 */
package com.fenvaro.videotoolbase.transition

import com.fenvaro.videotoolbase.data.MediaItem
import com.fenvaro.videotoolbase.transition.MediaTransitionHelper.TranscodeListener

class AudioClipCoroutine(
    private val listener: TranscodeListener?,
    private val position: Int,
    private val item: MediaItem,
) {

    fun runSuspend() {
        listener?.onItemFinished(position, item)
    }
}
