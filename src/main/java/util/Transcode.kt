/*
 * Edits the session's items in place, so it runs after prepareTranscode has built them.
 */
package util

import com.fenvaro.videotoolbase.data.VideoItem
import viewmodel.TranscodeState

/**
 * Hands the prepared copies to the transcode screen in the chosen output [format] (extension),
 * with the session's output size and quality (share of the bit rate) on videos.
 */
fun enqueueTranscode(state: TranscodeState, format: String) {
    state.items.forEach { item ->
        item.format = format
        if (item is VideoItem) {
            state.outputSize?.let { item.targetSize = it }
            // A progress of 0.5 turns 4000000 into 2000000, truncated to an Int; a null progress
            // keeps the rate.
            item.bitrate = (item.bitrate * (state.progress.value ?: 1f)).toInt()
        }
    }
}
