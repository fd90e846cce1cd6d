/*
 * Starts reversal of one video item as a function object that takes the item, a cache path and a
 * command listener, and forwards trim times and metadata to VideoTranscoder.reverse.
 */
package com.fenvaro.videotoolbase.transition

import log.LogUtil
import com.fenvaro.videotoolbase.data.VideoItem
import command.CommandListener
import h6.VideoTranscoder

internal class VideoReverseOperation(private val item: VideoItem) :
    (VideoItem, String, CommandListener) -> Unit {
    override fun invoke(videoItem: VideoItem, cachePath: String, lis: CommandListener) {
        videoReverse(videoItem, cachePath, lis)
    }

    private fun videoReverse(videoItem: VideoItem, cachePath: String, lis: CommandListener) {
        LogUtil.debug("MediaTransitionHelper", "videoReverse start ${videoItem.path}")
        // The callback wraps the constructor's item, so the output path it uses may differ from
        // videoItem's.
        VideoTranscoder.reverse(
            videoItem.path,
            videoItem.startTime, videoItem.endTime,
            cachePath,
            videoItem.title,
            videoItem.duration,
            videoItem.createTime,
            lis,
            VideoReverseCallback(item)
        )
    }
}
