/*
 * Starts a speed change of one video item as a function object that takes the item, a cache path
 * and a command listener, and hands its speed and metadata to VideoTranscoder.speed.
 */
package com.fenvaro.videotoolbase.transition

import log.LogUtil
import com.fenvaro.videotoolbase.data.VideoItem
import command.CommandListener
import h6.VideoTranscoder

internal class VideoSpeedOperation(private val item: VideoItem) :
    (VideoItem, String, CommandListener) -> Unit {
    override fun invoke(videoItem: VideoItem, cachePath: String, lis: CommandListener) {
        videoSpeed(videoItem, cachePath, lis)
    }

    /**
     * Unlike the other operations, no start or end time is passed, and the callback is named
     * because a defaulted parameter precedes it.
     */
    private fun videoSpeed(videoItem: VideoItem, cachePath: String, lis: CommandListener) {
        LogUtil.debug("MediaTransitionHelper", "videoSpeed start ${videoItem.path}")
        // The float parameter after the listener keeps its default value
        VideoTranscoder.speed(
            videoItem.path,
            cachePath,
            videoItem.speed,
            videoItem.title,
            videoItem.duration,
            videoItem.createTime,
            lis,
            callback = VideoSpeedCallback(item)
        )
    }
}
