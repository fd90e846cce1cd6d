/*
 * Holds AAC encoder settings and turns them into a MediaFormat for the audio codec.
 */
package config

import android.media.MediaCodecInfo
import android.media.MediaFormat

/**
 * What the AAC encoder is configured with: encoder name, mime type, bitrate (bps), sample rate,
 * channel count and AAC profile.
 */
class AudioConfig(
    val codecName: String,
    val mimeType: String,
    val bitRate: Int,
    val sampleRate: Int,
    val channelCount: Int,
    val profile: Int
) {
    fun toFormat(): MediaFormat = MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount).apply {
        // A profile of 0 or below falls back to AAC-LC, so a config made with profile 0 still
        // names a profile.
        setInteger(MediaFormat.KEY_AAC_PROFILE, if (profile > 0) profile else MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
    }
}
