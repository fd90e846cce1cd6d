/*
 * Compresses a video to its bitrate and size, limited to its start and end times at its speed,
 * through VideoCommandHelper.compressVideo. The output name is appended from the constructor's
 * item title with the Config root and sub-folder paths.
 */
package com.fenvaro.videotoolbase.transition

import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolbase.data.VideoItem
import command.CommandListener
import command.VideoCommandHelper
import log.LogUtil

internal class VideoCompressor(
    private val item: VideoItem,
) : Function3<VideoItem, String, CommandListener, Unit> {
    override fun invoke(videoItem: VideoItem, cachePath: String, lis: CommandListener) {
        LogUtil.info("MediaTransitionHelper", "videoCompress start ${videoItem.path}")
        // The size comes from videoSize here, while the cutter scales to targetSize.
        val size = videoItem.videoSize
        VideoCommandHelper.compressVideo(
            videoItem.path, cachePath, videoItem.bitrate,
            size.width, size.height,
            videoItem.startTime, videoItem.endTime,
            videoItem.speed, lis
        ) { cmd ->
            VideoCommandHelper.appendOutput(
                cmd, item.title, Config.getRootPath(), Config.getSubFolderPath()
            )
        }
    }
}
