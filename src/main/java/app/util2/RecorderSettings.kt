/*
 * Stores recorder, capture, camera and drawing settings in the private "recorder_settings"
 * preferences file, each as a setter and getter pair over a fixed key with its default. All writes
 * go through put, which picks the typed editor method from the value's runtime type and saves with
 * apply. Codec getters fall back to VideoCodecHelper's encoder lookup when nothing is stored, and
 * several keys here have only a getter.
 */
package app.util2

import android.content.Context
import android.content.SharedPreferences
import codec.VideoCodecHelper

/**
 * The recorder's stored settings: one SharedPreferences file read by SettingsManager and
 * PlayerSettings. Getters end in 2, as their callers name them.
 */
class RecorderSettings(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("recorder_settings", Context.MODE_PRIVATE)

    private fun put(key: String, value: Any) {
        // apply updates memory at once and writes to disk in the background, so a getter called
        // right after already sees the value.
        prefs.edit().apply {
            // Boolean, Int and Float keep their types; any other value, a Long included, is stored
            // as its string, so only a string read gets it back.
            when (value) {
                is Boolean -> putBoolean(key, value)
                is Int -> putInt(key, value)
                is Float -> putFloat(key, value)
                else -> putString(key, value.toString())
            }
        }.apply()
    }

    fun setAudioRecord(value: Boolean) = put("audio_record", value)
    fun getAudioRecord2(): Boolean = prefs.getBoolean("audio_record", true)
    fun setAudioRecordMode(value: Int) = put("audio_record_mode", value)
    fun getAudioRecordMode2(): Int = prefs.getInt("audio_record_mode", 0)
    fun setFirstUpgrade(value: Boolean) = put("first_upgrade", value)
    fun getFirstUpgrade2(): Boolean = prefs.getBoolean("first_upgrade", true)
    fun setVideoCodec(value: String) = put("video_codec", value)
    /**
     * When nothing is stored, the encoder for "video/avc" is looked up on each read; the result is
     * not saved.
     */
    fun getVideoCodec2(): String? =
        prefs.getString("video_codec", null) ?: VideoCodecHelper.getEncoderName("video/avc")
    fun setLandScape(value: Boolean) = put("landscape", value)
    fun getLandScape2(): Boolean = prefs.getBoolean("landscape", false)
    fun setVideoFrameRate(value: Int) = put("video_frame_rate", value)
    fun getVideoFrameRate2(): Int = prefs.getInt("video_frame_rate", 30)
    fun setVideoBitrate(value: Int) = put("video_bitrate", value)
    fun getVideoBitrate2(): Int = prefs.getInt("video_bitrate", 10000)
    /**
     * This class has no setter for this key; it reads the stored value or 1.
     */
    fun getVideoFrameInterval2(): Int = prefs.getInt("video_frame_interval", 1)
    fun setVideoResolution(value: String) = put("video_resolution", value)
    /**
     * The default uses the multiplication sign, the separator that
     * CodecCapabilities.isValidResolution splits on.
     */
    fun getVideoResolution2(): String? = prefs.getString("video_resolution", "720×1280")
    fun getAvcProfile2(): String? = prefs.getString("avc_profile", "Default")
    fun setAudioCodec(value: String) = put("audio_codec", value)
    fun getAudioCodec2(): String? =
        prefs.getString("audio_codec", null) ?: VideoCodecHelper.getEncoderName("audio/mp4a-latm")
    /**
     * These audio getters, like getAvcProfile2, have no setter here, so they read whatever the
     * file holds or their defaults.
     */
    fun getAudioBitrate2(): Int = prefs.getInt("audio_bitrate", 80)
    fun getAudioSampleRate2(): Int = prefs.getInt("audio_sample_rate", 44100)
    fun getAudioProfile2(): Int = prefs.getInt("audio_profile", 1)
    fun getAudioChannelCount2(): Int = prefs.getInt("audio_channel_count", 1)
    fun setLoopPlayback(value: Boolean) = put("enable_float", value)
    fun getEnableFloat2(): Boolean = prefs.getBoolean("enable_float", true)
    fun setEnableShotBall(value: Boolean) = put("enable_shot_ball", value)
    fun getEnableShotBall2(): Boolean = prefs.getBoolean("enable_shot_ball", false)
    fun setEnableHandPainted(value: Boolean) = put("enable_hand_painted", value)
    fun getEnableHandPainted2(): Boolean = prefs.getBoolean("enable_hand_painted", false)
    fun setCameraXWidth(value: Int) = put("camerax_width", value)
    fun getCameraXWidth2(): Int = prefs.getInt("camerax_width", 0)
    fun setCameraMode(value: Int) = put("camera_mode", value)
    fun getCameraMode2(): Int = prefs.getInt("camera_mode", 0)
    /**
     * Generic access for flags with no dedicated pair; a key never written reads false.
     */
    fun setBooleanPreference(key: String, value: Boolean) = put(key, value)
    fun getBooleanPreference(key: String): Boolean = prefs.getBoolean(key, false)

    fun setNoMoreRequestFloatingWindow(value: Boolean) = put("no_more_request_floating_window", value)
    fun getNoMoreRequestFloatingWindow2(): Boolean = prefs.getBoolean("no_more_request_floating_window", false)
    fun setMainGuide(value: Boolean) = put("main_guide", value)
    fun getMainGuide2(): Boolean = prefs.getBoolean("main_guide", true)
    /**
     * Only a getter exists for the record guide; it reads false unless the file holds the key.
     */
    fun getRecordGuide2(): Boolean = prefs.getBoolean("record_guide", false)
    fun setStartCountDown(value: Boolean) = put("start_count_down", value)
    fun getStartCountDown2(): Boolean = prefs.getBoolean("start_count_down", true)
    fun setShakeEnable(value: Boolean) = put("shake_enable", value)
    fun getShakeEnable2(): Boolean = prefs.getBoolean("shake_enable", false)
    fun setShotTipEnable(value: Boolean) = put("shot_tip_enable", value)
    fun getShotTipEnable2(): Boolean = prefs.getBoolean("shot_tip_enable", true)
    fun setShotSoundEnable(value: Boolean) = put("shot_sound_enable", value)
    fun getShotSoundEnable2(): Boolean = prefs.getBoolean("shot_sound_enable", false)
    fun setEraseSize(value: Float) = put("erase_size", value)
    fun getEraseSize2(): Float = prefs.getFloat("erase_size", 20f)
    fun setBrushShape(value: Int) = put("brush_shape", value)
    fun getBrushShape2(): Int = prefs.getInt("brush_shape", 0)
    fun setBrushColorX(value: Int) = put("brush_color_x", value)
    fun getBrushColorX2(): Int = prefs.getInt("brush_color_x", 0)
    fun setBrushColor(value: Int) = put("brush_color", value)
    /**
     * The literal is a Long because it exceeds the Int range, so toInt keeps its bit pattern as a
     * signed ARGB colour int.
     */
    fun getBrushColor2(): Int = prefs.getInt("brush_color", 0xFFFF0000.toInt())
    fun setBrushSize(value: Float) = put("brush_size", value)
    fun getBrushSize2(): Float = prefs.getFloat("brush_size", 10f)
}
