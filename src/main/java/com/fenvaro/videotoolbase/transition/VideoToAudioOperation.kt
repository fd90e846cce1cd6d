package com.fenvaro.videotoolbase.transition

import d6.Logger
import com.fenvaro.videotoolbase.data.MediaItem
import h6.ProcessListener
import h6.VideoTranscoder

internal class VideoToAudioOperation(private val item: MediaItem) :
    (MediaItem, String, ProcessListener) -> Unit {
    override fun invoke(mediaItem: MediaItem, cachePath: String, lis: ProcessListener) {
        videoToAudio(mediaItem, cachePath, lis)
    }

    /**
     * Works on MediaItem rather than VideoItem; the callback uses the constructor item's
     * outputPath.
     */
    private fun videoToAudio(mediaItem: MediaItem, cachePath: String, lis: ProcessListener) {
        Logger.d("MediaTransitionHelper", "videoToAudio start")
        // Takes no format settings; only title, duration and create time travel along.
        VideoTranscoder.toAudio(
            mediaItem.path,
            cachePath,
            mediaItem.title,
            mediaItem.duration,
            mediaItem.createTime,
            lis,
            VideoToAudioCallback(item)
        )
    }
}
