/*
 * Tells an optional listener that an item has started; a null listener means no call.
 */
package com.fenvaro.videotoolbase.transition

import com.fenvaro.videotoolbase.data.MediaItem

internal fun notifySingleAudioStart(listener: MediaTransitionHelper.TranscodeListener?, index: Int, item: MediaItem) {
    listener?.onItemStarted(index, item)
}
