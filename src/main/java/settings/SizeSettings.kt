/*
 * Reads and writes the floating camera and recording settings from two stores. Lens, width and
 * audio source go through SettingsManager. Shape, filter, auto-stop time and the hide-window flag
 * live in the default shared preferences under their own keys. Writes use apply, so they return
 * before reaching disk, yet the next read already sees them. Setting audioSource to 0 makes
 * RecorderController.isAudioEnabled false.
 */
package settings

import android.preference.PreferenceManager
import app.util2.SettingsManager
import net.fenvaro.android.xmlparser.application.AbstractApplication

/**
 * The floating camera's settings: its lens and window width, stored through SettingsManager (the
 * same CameraMode and CameraXWidth entries the live floating camera uses), and its shape
 * (0 rectangle, 1 circle) and filter (0 none, 1 bright, 2 warm, 3 dark); also the settings page of
 * another version (SettingFragment): audio source, auto-stop time, floating window hidden while recording.
 */
object SizeSettings {
    /**
     * Looked up again on every access through the application, so no screen context is kept.
     */
    private val preferences get() = PreferenceManager.getDefaultSharedPreferences(AbstractApplication.getApplication())

    fun getLensFacing(): Int = SettingsManager.getCameraLensFacing()

    fun setLensFacing(lensFacing: Int) = SettingsManager.setCameraLensFacing(lensFacing)

    fun getCameraSize(): Int = SettingsManager.getCameraWidth()

    fun setCameraWidth(width: Int) = SettingsManager.setCameraWidth(width)

    /**
     * Defaults to 0, the rectangle, until a shape is stored.
     */
    fun getShape(): Int = preferences.getInt("camera_shape", 0)

    fun setShape(shape: Int) = preferences.edit().putInt("camera_shape", shape).apply()

    fun getFilter(): Int = preferences.getInt("camera_filter", 0)

    fun setFilter(filter: Int) = preferences.edit().putInt("camera_filter", filter).apply()

    /** The audio source of a recording (0 mute, 1 microphone, else internal audio): the live audio mode. */
    var audioSource: Int
        get() = SettingsManager.getAudioRecordMode()
        set(value) = SettingsManager.setAudioRecordMode(value)

    /** Minutes after which a recording is to stop by itself; 0 for none. */
    var endTimeMode: Int
        get() = preferences.getInt("end_time_mode", 0)
        set(value) = preferences.edit().putInt("end_time_mode", value).apply()

    /** Whether the floating window hides while a recording runs. */
    var hideFloatWindow: Boolean
        get() = preferences.getBoolean("hide_float_window", false)
        set(value) = preferences.edit().putBoolean("hide_float_window", value).apply()
}
