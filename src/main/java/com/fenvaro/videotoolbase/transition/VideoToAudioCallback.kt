/*
 * Passes each command list to VideoTranscoder.execute for the media item's output path, with
 * directories read from Config on each call.
 */
package com.fenvaro.videotoolbase.transition

import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolbase.data.MediaItem
import h6.VideoTranscoder

internal class VideoToAudioCallback(private val item: MediaItem) : (List<String>) -> Unit {
    override fun invoke(cmd: List<String>) {
        VideoTranscoder.execute(cmd, item.outputPath, Config.getOutputDir(), Config.getTempDir())
    }
}
