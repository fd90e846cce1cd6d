/*
 * Forwards a finished clip to the listener's onItemFinished, or does nothing when the listener is
 * null.
 */
package com.fenvaro.videotoolbase.transition

import com.fenvaro.videotoolbase.data.VideoItem

private fun notifyVideoClip(
    listener: MediaTransitionHelper.TranscodeListener?, index: Int, item: VideoItem
) {
    listener?.onItemFinished(index, item)
}
