/*
 * Passes each command list to VideoTranscoder.execute for the rotate item's output path, with
 * directories read from Config on each call.
 */
package com.fenvaro.videotoolbase.transition

import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolbase.data.VideoItem
import h6.VideoTranscoder

internal class VideoRotateCallback(private val item: VideoItem) : (List<String>) -> Unit {
    override fun invoke(cmd: List<String>) {
        VideoTranscoder.execute(cmd, item.outputPath, Config.getOutputDir(), Config.getTempDir())
    }
}
