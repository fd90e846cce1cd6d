/*
 * Merges audio by asking AudioCommandRunner.merge to build a command from the stored path list and
 * cache path. The lambda then runs that command through execute with the configured timeout and
 * retry count.
 */
package com.fenvaro.videotoolbase.transition

import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolbase.data.MediaItem
import log.LogUtil
import transcode.AudioCommandRunner
import command.CommandListener

class AudioMergeStarter(
    private val list: List<String>,
    private val item: MediaItem
) {
    fun mergeAudio(mediaItem: MediaItem, cachePath: String, lis: CommandListener) {
        LogUtil.info("MediaTransitionHelper", "audioMerge start")
        AudioCommandRunner.merge(list, cachePath, lis) {
            // The output path comes from the constructor's item, not from the mediaItem argument.
            AudioCommandRunner.execute(it, item.outputPath, Config.ffmpegTimeout, Config.ffmpegRetry)
        }
    }
}
