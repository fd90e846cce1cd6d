/*
 * Resolves a profile name by reflection on the constants of MediaCodecInfo.CodecProfileLevel.
 */
package config

import android.media.MediaCodecInfo

/**
 * Turns a stored AVC profile name ("AVCProfileHigh", "AVCProfileMain", ... or "Default") into a
 * profile/level; "Default" and unknown names give profile 0, which the encoder is left to choose.
 */
object CodecProfiles {
    fun getProfileLevel(name: String): MediaCodecInfo.CodecProfileLevel {
        val level = MediaCodecInfo.CodecProfileLevel()
        level.profile = try {
            // getField reads the public static field with that exact name, such as
            // "AVCProfileMain"; "Default" has no such field, so the catch gives 0.
            MediaCodecInfo.CodecProfileLevel::class.java.getField(name).getInt(null)
        } catch (e: Exception) {
            0
        }
        level.level = if (level.profile == 0) 0 else MediaCodecInfo.CodecProfileLevel.AVCLevel41
        return level
    }
}
