/*
 * Starts a crop of one video item as a function object that takes the item, a cache path and a
 * command listener, and forwards its trim times, metadata, crop size and crop offset to
 * VideoTranscoder.crop.
 */
package com.fenvaro.videotoolbase.transition

import log.LogUtil
import com.fenvaro.videotoolbase.data.VideoItem
import command.CommandListener
import h6.VideoTranscoder

internal class VideoCropOperation(private val item: VideoItem) :
    (VideoItem, String, CommandListener) -> Unit {
    override fun invoke(videoItem: VideoItem, cachePath: String, lis: CommandListener) {
        videoCrop(videoItem, cachePath, lis)
    }

    private fun videoCrop(videoItem: VideoItem, cachePath: String, lis: CommandListener) {
        LogUtil.debug("MediaTransitionHelper", "videoCrop start ${videoItem.path}")
        // The callback is built from the item given at construction, not from videoItem, so its
        // output path comes from the constructor's item even when the two differ.
        VideoTranscoder.crop(
            videoItem.path,
            videoItem.startTime, videoItem.endTime,
            cachePath,
            videoItem.title,
            videoItem.duration,
            videoItem.createTime,
            videoItem.cropSize.width,
            videoItem.cropSize.height,
            videoItem.cropOffset.x,
            videoItem.cropOffset.y,
            lis,
            VideoCropCallback(item)
        )
    }
}
