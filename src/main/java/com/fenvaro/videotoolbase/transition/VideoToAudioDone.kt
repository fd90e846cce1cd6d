/*
 * Reports a finished audio extraction to the listener with the item's list position; a null
 * listener makes runOn do nothing.
 */
package com.fenvaro.videotoolbase.transition

import com.fenvaro.videotoolbase.data.MediaItem

internal class VideoToAudioDone(
    private val listener: MediaTransitionHelper.TranscodeListener?,
    private val position: Int,
    private val item: MediaItem
) {
    fun runOn() {
        listener?.onItemFinished(position, item)
    }
}
