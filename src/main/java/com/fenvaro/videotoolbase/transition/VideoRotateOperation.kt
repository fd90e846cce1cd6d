package com.fenvaro.videotoolbase.transition

import d6.Logger
import com.fenvaro.videotoolbase.data.VideoItem
import h6.ProcessListener
import h6.VideoTranscoder

internal class VideoRotateOperation(private val item: VideoItem) :
    (VideoItem, String, ProcessListener) -> Unit {
    override fun invoke(videoItem: VideoItem, cachePath: String, lis: ProcessListener) {
        videoRotate(videoItem, cachePath, lis)
    }

    /**
     * Output path comes from the constructor item through the callback, not from videoItem.
     */
    private fun videoRotate(videoItem: VideoItem, cachePath: String, lis: ProcessListener) {
        Logger.d("MediaTransitionHelper", "rotateVideo start ${videoItem.path}")
        // The float parameter after the listener keeps its default value
        VideoTranscoder.rotate(
            videoItem.path,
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
