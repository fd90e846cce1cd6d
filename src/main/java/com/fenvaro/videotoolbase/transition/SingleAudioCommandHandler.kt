/*
 * Starts one item's command, chosen by mediaType: 1 uses MediaTransitionHelper.doTranscode and 0
 * uses CommandExecutor.transcode. Any other value runs nothing and never calls the listener.
 */
package com.fenvaro.videotoolbase.transition

import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolbase.data.MediaItem
import command.CommandExecutor
import command.CommandListener

class SingleAudioCommandHandler(
    private val item: MediaItem,
    private val cmd: String
) : (CommandListener) -> Unit {

    override fun invoke(listener: CommandListener) {
        when (item.mediaType) {
            1 -> MediaTransitionHelper.doTranscode(item, cmd, listener)
            0 -> {
                // Its lambda runs the command with the output directory and format from Config.
                CommandExecutor.transcode(
                    item.inputPath, cmd, item.outputName, item.format, item.outputDir, listener, { c ->
                        CommandExecutor.runCommand(c, item.name, Config.getOutputDir(), Config.getOutputFormat())
                    }
                )
            }
        }
    }
}
