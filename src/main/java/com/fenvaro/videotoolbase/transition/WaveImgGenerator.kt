/*
 * Holds the settings for a waveform image of one audio input. When invoked with a command
 * listener, it passes them, with the cache path, to AudioCommandRunner.generateWaveImage.
 */
package com.fenvaro.videotoolbase.transition

import transcode.AudioCommandRunner
import command.CommandListener

class WaveImgGenerator(
    private val inputPath: String,
    private val cachePath: String,
    private val imagePath: String,
    private val width: Int,
    private val height: Int,
    private val imageFormat: String,
    private val density: Int,
    private val color: String
) {
    /**
     * Callable as a function; only the listener is supplied per call, and every other argument
     * comes from the constructor in a fixed order.
     */
    operator fun invoke(it: CommandListener) {
        AudioCommandRunner.generateWaveImage(
            inputPath,
            cachePath,
            it,
            imagePath,
            width,
            height,
            imageFormat,
            density,
            color
        )
    }
}
