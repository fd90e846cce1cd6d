/*
 * Checks recorder setting strings against the encoder capabilities from VideoCodecHelper,
 * rejecting text that does not parse before asking the device.
 */
package app.codec

import codec.VideoCodecHelper

/**
 * Whether a setting from the lists (bitrate in kbps, frame rate, "W×H" resolution) suits the
 * chosen video encoder; when the device reports no encoder nothing can be ruled out.
 */
object CodecCapabilities {
    fun isValidBitRate(bitrate: String): Boolean {
        val kbps = bitrate.toIntOrNull() ?: return false
        val caps = VideoCodecHelper.getVideoCapabilities() ?: return true
        // The list value is in kbps while the range is in bits per second, so "10000" is checked
        // as 10,000,000.
        return caps.bitrateRange.contains(kbps * 1000)
    }

    fun isValidFrameRate(frameRate: String): Boolean {
        val fps = frameRate.filter { it.isDigit() }.toIntOrNull() ?: return false
        val caps = VideoCodecHelper.getVideoCapabilities() ?: return true
        return caps.supportedFrameRates.contains(fps)
    }

    fun isValidResolution(resolution: String): Boolean {
        // Splits on the multiplication sign U+00D7, so "720×1280" gives 720 and 1280; text with an
        // ASCII x yields no number and fails.
        val size = resolution.split("\u00d7").mapNotNull { it.trim().toIntOrNull() }
        if (size.size != 2) return false
        val caps = VideoCodecHelper.getVideoCapabilities() ?: return true
        return caps.isSizeSupported(size[0], size[1])
    }
}
