package com.fenvaro.videotoolbase.transition

import d6.Logger
import com.fenvaro.videotoolbase.data.VideoItem
import h6.ProcessListener
import h6.VideoTranscoder

internal class VideoToGifOperation(private val item: VideoItem) :
    (VideoItem, String, ProcessListener) -> Unit {
    override fun invoke(videoItem: VideoItem, cachePath: String, lis: ProcessListener) {
        videoToGif(videoItem, cachePath, lis)
    }

    /**
     * Unlike the other operations, duration and create time are not passed; size comes from
     * gifSettings.
     */
    private fun videoToGif(videoItem: VideoItem, cachePath: String, lis: ProcessListener) {
        Logger.d("MediaTransitionHelper", "videoToGif start ${videoItem.path}")
        val gifSetting = videoItem.gifSettings
        // Quality is passed after the listener and before the callback, so argument order matters
        // here.
        VideoTranscoder.toGif(
            videoItem.path,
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
