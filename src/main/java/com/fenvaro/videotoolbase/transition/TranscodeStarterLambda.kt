/*
 * Wraps a video item as a function that logs the start of a transcode and passes the invoked
 * item's path, width, height and duration, plus the cache path and listener, to
 * TranscodeManager.transcode. The trailing block hands whatever value it receives to runTranscode.
 */
package com.fenvaro.videotoolbase.transition

import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolbase.data.VideoItem
import log.LogUtil
import command.CommandListener
import transcoder.TranscodeManager

/**
 * Starts transcoding of a video item; the command is run for [item].
 */
internal class TranscodeStarterLambda(private val item: VideoItem) :
    (VideoItem, String, CommandListener) -> Unit {

    override fun invoke(videoItem: VideoItem, cachePath: String, lis: CommandListener) {
        LogUtil.debug("MediaTransitionHelper", "videoTranscode start ${videoItem.path}")

        TranscodeManager.transcode(
            videoItem.path,
            cachePath,
            videoItem.width,
            videoItem.height,
            videoItem.duration,
            lis,
        ) {
            // The output name comes from the constructor's item, not the invoked videoItem, while
            // both directories are read from Config.
            TranscodeManager.runTranscode(
                it,
                item.name,
                Config.getTempDir(),
                Config.outputDir(),
            )
        }
    }
}
