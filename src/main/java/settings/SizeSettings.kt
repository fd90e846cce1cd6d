package settings

import android.preference.PreferenceManager
import app.util2.SettingsManager
import net.fenvaro.android.xmlparser.application.AbstractApplication

/**
 * The floating camera's settings: its lens and window width, stored through SettingsManager (the
 * same CameraMode and CameraXWidth entries the live floating camera uses), and its shape
 * (0 rectangle, 1 circle) and filter (0 none, 1 bright, 2 warm, 3 dark).
 */
object SizeSettings {
    private val preferences get() = PreferenceManager.getDefaultSharedPreferences(AbstractApplication.getApplication())

    fun getLensFacing(): Int = SettingsManager.getAudioBitrate()

    fun setLensFacing(lensFacing: Int) = SettingsManager.setAudioBitrate(lensFacing)

    fun getCameraSize(): Int = SettingsManager.getVideoBitrate()

    fun setCameraWidth(width: Int) = SettingsManager.setVideoBitrate(width)

    fun getShape(): Int = preferences.getInt("camera_shape", 0)

    fun setShape(shape: Int) = preferences.edit().putInt("camera_shape", shape).apply()

    fun getFilter(): Int = preferences.getInt("camera_filter", 0)

    fun setFilter(filter: Int) = preferences.edit().putInt("camera_filter", filter).apply()
}
