/*
 * Reports a finished merge item to the optional listener, always at position 0, and does nothing
 * without a listener.
 */
package com.fenvaro.videotoolbase.transition

import com.fenvaro.videotoolbase.data.MediaItem
import com.fenvaro.videotoolbase.transition.MediaTransitionHelper.TranscodeListener

class AudioMergeCoroutine(
    private val listener: TranscodeListener?,
    private val item: MediaItem,
) {

    fun runSuspend() {
        listener?.onItemFinished(0, item)
    }
}
