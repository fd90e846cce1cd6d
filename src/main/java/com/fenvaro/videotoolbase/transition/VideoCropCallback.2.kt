package com.fenvaro.videotoolbase.transition

import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolbase.data.VideoItem
import h6.VideoTranscoder

/**
 * Receives the command list built by the transcoder and runs it, writing to this item's output
 * path.
 */
internal class VideoCropCallback(private val item: VideoItem) : (List<String>) -> Unit {
    override fun invoke(cmd: List<String>) {
        VideoTranscoder.execute(cmd, item.outputPath, Config.getOutputDir(), Config.getTempDir())
    }
}
