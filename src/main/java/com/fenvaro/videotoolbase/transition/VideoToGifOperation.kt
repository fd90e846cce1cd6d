/*
 * Starts GIF conversion of one video item as a function object that takes the item, a cache path
 * and a command listener, forwarding trim times, frame rate, GIF size and quality to
 * VideoTranscoder.toGif.
 */
package com.fenvaro.videotoolbase.transition

import log.LogUtil
import com.fenvaro.videotoolbase.data.VideoItem
import command.CommandListener
import h6.VideoTranscoder

internal class VideoToGifOperation(private val item: VideoItem) :
    (VideoItem, String, CommandListener) -> Unit {
    override fun invoke(videoItem: VideoItem, cachePath: String, lis: CommandListener) {
        videoToGif(videoItem, cachePath, lis)
    }

    private fun videoToGif(videoItem: VideoItem, cachePath: String, lis: CommandListener) {
        LogUtil.debug("MediaTransitionHelper", "videoToGif start ${videoItem.path}")
        // The settings are read once so that width and height come from the same object; duration
        // and createTime are not passed here, unlike the other operations.
        val gifSetting = videoItem.gifSettings
        VideoTranscoder.toGif(
            videoItem.path,
            videoItem.startTime, videoItem.endTime,
            cachePath,
            videoItem.title,
            videoItem.fps,
            gifSetting.width,
            gifSetting.height,
            lis,
            videoItem.quality,
            VideoToGifCallback(item)
        )
    }
}
