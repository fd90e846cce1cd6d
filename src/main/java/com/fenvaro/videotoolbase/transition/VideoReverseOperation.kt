package com.fenvaro.videotoolbase.transition

import d6.Logger
import com.fenvaro.videotoolbase.data.VideoItem
import h6.ProcessListener
import h6.VideoTranscoder

internal class VideoReverseOperation(private val item: VideoItem) :
    (VideoItem, String, ProcessListener) -> Unit {
    override fun invoke(videoItem: VideoItem, cachePath: String, lis: ProcessListener) {
        videoReverse(videoItem, cachePath, lis)
    }

    /**
     * The callback is built from the constructor item, so output follows that item's outputPath,
     * not videoItem's.
     */
    private fun videoReverse(videoItem: VideoItem, cachePath: String, lis: ProcessListener) {
        Logger.d("MediaTransitionHelper", "videoReverse start ${videoItem.path}")
        // Reverse takes no extra settings beyond title, duration and create time.
        VideoTranscoder.reverse(
            videoItem.path,
            cachePath,
            videoItem.title,
            videoItem.duration,
            videoItem.createTime,
            lis,
            VideoReverseCallback(item)
        )
    }
}
