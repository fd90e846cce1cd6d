/*
 * Cuts a video between its start and end times at its speed and scales it to its target size
 * through VideoCommandHelper.cutVideo.
 */
package com.fenvaro.videotoolbase.transition

import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolbase.data.VideoItem
import command.CommandListener
import command.VideoCommandHelper
import log.LogUtil

internal class VideoClipCutter(
    private val item: VideoItem,
) : Function3<VideoItem, String, CommandListener, Unit> {
    override fun invoke(videoItem: VideoItem, cachePath: String, lis: CommandListener) {
        LogUtil.info("MediaTransitionHelper", "videoCut start ${videoItem.path}")
        VideoCommandHelper.cutVideo(
            videoItem.path, cachePath,
            videoItem.startTime, videoItem.endTime, videoItem.speed,
            videoItem.targetSize.width, videoItem.targetSize.height,
            lis,
            { cmd ->
                VideoCommandHelper.appendOutput(
                    cmd, item.title, Config.getRootPath(), Config.getSubFolderPath()
                )
            }
        )
    }
}
