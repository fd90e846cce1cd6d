package codec

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import app.util2.SettingsManager

/**
 * Looks up the device's encoders in MediaCodecList.
 */
object VideoCodecHelper {

    private fun encoders(mimeType: String): List<MediaCodecInfo> =
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.filter { info ->
            info.isEncoder && info.supportedTypes.any { it.equals(mimeType, ignoreCase = true) }
        }

    /** Name of the first encoder of this type, or null when the device has none. */
    fun getEncoderName(mimeType: String): String? = encoders(mimeType).firstOrNull()?.name

    /** Capabilities of the chosen video encoder (the first AVC encoder when none is chosen). */
    fun getVideoCapabilities(): MediaCodecInfo.VideoCapabilities? {
        val all = encoders("video/avc")
        val info = all.firstOrNull { it.name == SettingsManager.getVideoCodec() } ?: all.firstOrNull()
        return info?.getCapabilitiesForType("video/avc")?.videoCapabilities
    }
}
