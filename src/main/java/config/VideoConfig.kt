/*
 * Holds video encoder settings and turns them into a MediaFormat for the encoder.
 */
package config

import android.media.MediaCodecInfo
import android.media.MediaFormat

/**
 * What the video encoder is configured with: size, bitrate (bps), frame rate, I-frame interval
 * (s), encoder name, mime type and an optional profile/level.
 */
class VideoConfig(
    val width: Int,
    val height: Int,
    val bitrate: Int,
    val framerate: Int,
    val iframeInterval: Int,
    val codecName: String,
    val mimeType: String,
    val codecProfileLevel: MediaCodecInfo.CodecProfileLevel?
) {
    fun toFormat(): MediaFormat = MediaFormat.createVideoFormat(mimeType, width, height).apply {
        // COLOR_FormatSurface means frames come in through the codec's input Surface rather than
        // through input buffers.
        setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
        setInteger(MediaFormat.KEY_FRAME_RATE, framerate)
        setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iframeInterval)
        codecProfileLevel?.let {
            // Profile and level are set only when both are non-zero, so the 0/0 that CodecProfiles
            // gives for "Default" leaves them to the encoder.
            if (it.profile != 0 && it.level != 0) {
                setInteger(MediaFormat.KEY_PROFILE, it.profile)
                setInteger(MediaFormat.KEY_LEVEL, it.level)
            }
        }
    }
}
