/*
 * Holds a crop-finished notifier that does nothing when the listener is null, and a callback that
 * runs a given command list through VideoTranscoder.
 */
package com.fenvaro.videotoolbase.transition

import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolbase.data.VideoItem
import h6.VideoTranscoder

private fun notifyVideoCrop(
    listener: MediaTransitionHelper.TranscodeListener?, index: Int, item: VideoItem
) {
    listener?.onItemFinished(index, item)
}

internal class VideoCropCallback(private val item: VideoItem) : (List<String>) -> Unit {
    override fun invoke(cmd: List<String>) {
        // Writes to the item's outputPath and takes the output and temp directories from Config on
        // each call.
        VideoTranscoder.execute(cmd, item.outputPath, Config.getOutputDir(), Config.getTempDir())
    }
}
