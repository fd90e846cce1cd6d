/*
 * Starts audio extraction from one media item as a function object that takes the item, a cache
 * path and a command listener, forwarding trim times and metadata to VideoTranscoder.toAudio.
 */
package com.fenvaro.videotoolbase.transition

import log.LogUtil
import com.fenvaro.videotoolbase.data.MediaItem
import command.CommandListener
import h6.VideoTranscoder

internal class VideoToAudioOperation(private val item: MediaItem) :
    (MediaItem, String, CommandListener) -> Unit {
    override fun invoke(mediaItem: MediaItem, cachePath: String, lis: CommandListener) {
        videoToAudio(mediaItem, cachePath, lis)
    }

    private fun videoToAudio(mediaItem: MediaItem, cachePath: String, lis: CommandListener) {
        // The log line omits the source path; the callback later wraps the constructor's item, not
        // mediaItem.
        LogUtil.debug("MediaTransitionHelper", "videoToAudio start")
        VideoTranscoder.toAudio(
            mediaItem.path,
            mediaItem.startTime, mediaItem.endTime,
            cachePath,
            mediaItem.title,
            mediaItem.duration,
            mediaItem.createTime,
            lis,
            VideoToAudioCallback(item)
        )
    }
}
