package com.fenvaro.videotoolbase.transition

import d6.Logger
import com.fenvaro.videotoolbase.data.VideoItem
import h6.ProcessListener
import h6.VideoTranscoder

internal class VideoSpeedOperation(private val item: VideoItem) :
    (VideoItem, String, ProcessListener) -> Unit {
    override fun invoke(videoItem: VideoItem, cachePath: String, lis: ProcessListener) {
        videoSpeed(videoItem, cachePath, lis)
    }

    /**
     * Output path follows the constructor item held by the callback, not the passed videoItem.
     */
    private fun videoSpeed(videoItem: VideoItem, cachePath: String, lis: ProcessListener) {
        Logger.d("MediaTransitionHelper", "videoSpeed start ${videoItem.path}")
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
