/*
 * Starts rotation of one video item as a function object that takes the item, a cache path and a
 * command listener, forwarding trim times, rotation, both flip flags and metadata to
 * VideoTranscoder.rotate.
 */
package com.fenvaro.videotoolbase.transition

import log.LogUtil
import com.fenvaro.videotoolbase.data.VideoItem
import command.CommandListener
import h6.VideoTranscoder

internal class VideoRotateOperation(private val item: VideoItem) :
    (VideoItem, String, CommandListener) -> Unit {
    override fun invoke(videoItem: VideoItem, cachePath: String, lis: CommandListener) {
        videoRotate(videoItem, cachePath, lis)
    }

    /**
     * The callback is passed by name because a defaulted parameter sits between lis and callback,
     * and it wraps the constructor's item rather than videoItem.
     */
    private fun videoRotate(videoItem: VideoItem, cachePath: String, lis: CommandListener) {
        LogUtil.debug("MediaTransitionHelper", "rotateVideo start ${videoItem.path}")
        // The float parameter after the listener keeps its default value
        VideoTranscoder.rotate(
            videoItem.path,
            videoItem.startTime, videoItem.endTime,
            cachePath,
            videoItem.rotation,
            videoItem.flipHorizontal,
            videoItem.flipVertical,
            videoItem.title,
            videoItem.duration,
            videoItem.createTime,
            lis,
            callback = VideoRotateCallback(item)
        )
    }
}
