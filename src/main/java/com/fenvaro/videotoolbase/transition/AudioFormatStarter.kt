/*
 * Converts audio format: AudioCommandRunner.format builds a command from the argument's input path
 * and the cache path. The lambda then runs it through execute with the configured timeout and
 * retry count.
 */
package com.fenvaro.videotoolbase.transition

import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolbase.data.MediaItem
import log.LogUtil
import transcode.AudioCommandRunner
import command.CommandListener

class AudioFormatStarter(
    private val item: MediaItem
) {
    fun formatAudio(mediaItem: MediaItem, cachePath: String, lis: CommandListener) {
        LogUtil.info("MediaTransitionHelper", "audioFormatTransfer start")
        AudioCommandRunner.format(mediaItem.inputPath, cachePath, lis) {
            // Input is read from the mediaItem argument, but output goes to the constructor's
            // item.
            AudioCommandRunner.execute(it, item.outputPath, Config.ffmpegTimeout, Config.ffmpegRetry)
        }
    }
}
