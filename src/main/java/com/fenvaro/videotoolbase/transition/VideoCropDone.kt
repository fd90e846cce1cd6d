/*
 * Reports a finished crop to the listener with the item's list position; a null listener makes
 * runOn do nothing.
 */
package com.fenvaro.videotoolbase.transition

import com.fenvaro.videotoolbase.data.VideoItem

internal class VideoCropDone(
    private val listener: MediaTransitionHelper.TranscodeListener?,
    private val position: Int,
    private val item: VideoItem
) {
    fun runOn() {
        listener?.onItemFinished(position, item)
    }
}
