package app.codec

import codec.VideoCodecHelper

/**
 * Whether the recording's video encoder takes a value from the settings lists: a bitrate in kbps,
 * a frame rate, or a "width×height" resolution (either way round). With no encoder on the device
 * there is nothing to check against, and the value is taken.
 */
object CodecCapabilities {

    fun isValidBitRate(bitrate: String): Boolean {
        val capabilities = VideoCodecHelper.getVideoCapabilities() ?: return true
        return capabilities.bitrateRange.contains(bitrate.toInt() * 1000)
    }

    fun isValidFrameRate(frameRate: String): Boolean {
        val capabilities = VideoCodecHelper.getVideoCapabilities() ?: return true
        return capabilities.supportedFrameRates.contains(frameRate.toInt())
    }

    fun isValidResolution(resolution: String): Boolean {
        val capabilities = VideoCodecHelper.getVideoCapabilities() ?: return true
        val (width, height) = resolution.split("×").map { it.trim().toInt() }
        return capabilities.isSizeSupported(width, height) || capabilities.isSizeSupported(height, width)
    }
}
