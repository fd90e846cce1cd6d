/*
 * Runs an already built command list through AudioCommandRunner.execute. Output goes to the held
 * item's output path, with the timeout and retry count taken from Config.
 */
package com.fenvaro.videotoolbase.transition

import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolbase.data.MediaItem
import transcode.AudioCommandRunner

internal class BaseAudioClipExecutor(
    private val item: MediaItem,
) {
    fun executeCommand(cmd: List<String>) {
        AudioCommandRunner.execute(
            cmd,
            item.outputPath,
            Config.ffmpegTimeout,
            Config.ffmpegRetry
        )
    }

}
