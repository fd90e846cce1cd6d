/*
 * Logs that a base audio clip is starting, then hands the media item, cache path and command
 * listener unchanged to MediaTransitionHelper.baseAudioClip.
 */
package com.fenvaro.videotoolbase.transition

import com.fenvaro.videotoolbase.data.MediaItem
import log.LogUtil
import command.CommandListener

object AudioClipStarter {
    fun startBaseAudioClip(mediaItem: MediaItem, cachePath: String, lis: CommandListener) {
        LogUtil.info("MediaTransitionHelper", "baseAudioClip start")
        MediaTransitionHelper.baseAudioClip(mediaItem, cachePath, lis)
    }
}
