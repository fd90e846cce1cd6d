/*
 * Backs the video recording settings: option lists for resolution, bit rate, frame rate and
 * orientation are loaded from string arrays, current values from SettingsManager are mapped to
 * positions in those lists, and each setter or getter forwards to SettingsManager, or to
 * PlayerSettings for shake, shot tip, shot sound and countdown. Validity checks are delegated to
 * CodecCapabilities, and visibility LiveData for the camera, paint ball and shot ball comes from
 * their managers.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.codec.CodecCapabilities
import app.player.PlayerSettings
import app.util2.SettingsManager
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.manager.FloatShotBallWindowManager
import com.fenvaro.screen.ui.view.CameraFloatManager
import com.fenvaro.screen.ui.view.HandPaintBallManager

class VideoSettingsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Read from resources once, when the view model is built.
     */
    val resolutions: Array<String> =
        app.applicationContext.resources.getStringArray(R.array.video_resolution_list)

    val cameraState: LiveData<Boolean> = CameraFloatManager.getVisibleState()

    val paintBallState: LiveData<Boolean> = HandPaintBallManager.getVisibleState()

    val shotBallState: LiveData<Boolean> = FloatShotBallWindowManager.getScreenshotState()

    val bitRates =
        app.applicationContext.resources.getStringArray(R.array.video_bit_rates)

    val frameRates =
        app.applicationContext.resources.getStringArray(R.array.video_frame_rates)
    val frameRatesFps =
        app.applicationContext.resources.getStringArray(R.array.video_frame_rates_fps)

    val orientations =
        app.applicationContext.resources.getStringArray(R.array.orientations)

    // 未在列表中找到保存的值时返回 0
    val bitRateIndex: Int
        get() {
            // The saved int is fetched again for each entry tried and compared as its decimal
            // string, so entries must match that form exactly.
            return this.bitRates.indexOfFirst { rate -> SettingsManager.getVideoBitrate().toString() == rate }.coerceAtLeast(0)
        }

    val frameRateIndex: Int
        get() {
            // With entries like "24", "30", "60", a saved 30 gives index 1 and a saved 25 gives
            // -1, raised to 0.
            return this.frameRates.indexOfFirst { rate -> SettingsManager.getVideoFrameRate().toString() == rate }.coerceAtLeast(0)
        }

    val resolutionIndex: Int
        get() {
            // Resolution is compared as stored text, with no number conversion.
            return this.resolutions.indexOfFirst { resolution -> SettingsManager.getVideoResolution() == resolution }.coerceAtLeast(0)
        }

    /**
     * These return the saved values themselves, so a value missing from the lists still shows as
     * saved while its index above falls back to 0.
     */
    val resolution: String
        get() = SettingsManager.getVideoResolution()

    val bitRate: String
        get() = SettingsManager.getVideoBitrate().toString()

    val frameRate: String
        get() = SettingsManager.getVideoFrameRate().toString()

    val landscapeIndex: Int
        get() {
            // Only 0 or 1, from the saved landscape flag.
            return if (SettingsManager.isLandscape()) 1 else 0
        }

    fun isValidBitRate(bitrate: String): Boolean {
        // Validation is left entirely to CodecCapabilities; the setters below do not call these
        // checks.
        return CodecCapabilities.isValidBitRate(bitrate)
    }

    fun isValidFrameRate(frameRate: String): Boolean {
        return CodecCapabilities.isValidFrameRate(frameRate)
    }

    fun isValidResolution(resolution: String): Boolean {
        return CodecCapabilities.isValidResolution(resolution)
    }

    fun setResolution(resolution: String) {
        SettingsManager.saveVideoResolution(resolution)
    }

    fun setBitRate(bitrate: String) {
        // toInt throws NumberFormatException for text that is not a whole number in Int range;
        // nothing here catches it.
        SettingsManager.setVideoBitrate(bitrate.toInt())
    }

    fun setFrameRate(frameRate: String) {
        // Same toInt conversion and failure as setBitRate.
        SettingsManager.setVideoFrameRate(frameRate.toInt())
    }

    fun setAudioRecordEnabled(enabled: Boolean) {
        SettingsManager.setAudioRecordEnabled(enabled)
    }

    fun setFloatWindowEnabled(enabled: Boolean) {
        SettingsManager.setFloatWindowEnabled(enabled)
    }

    fun setHandPaintEnabled(enabled: Boolean) {
        SettingsManager.setHandPaintEnabled(enabled)
    }

    fun setLandscapeEnabled(enabled: Boolean) {
        SettingsManager.setLandscape(enabled)
    }

    fun setShakeEnabled(enabled: Boolean) {
        // Shake, shot tip, shot sound and countdown live in PlayerSettings, and their getters
        // below read its properties.
        PlayerSettings.setShakeEnabled(enabled)
    }

    fun setShotBallEnabled(enabled: Boolean) {
        SettingsManager.setShotBallEnabled(enabled)
    }

    fun setShotTipEnabled(enabled: Boolean) {
        PlayerSettings.setShotTipEnabled(enabled)
    }

    fun setShotSoundEnabled(enabled: Boolean) {
        PlayerSettings.setShotSoundEnabled(enabled)
    }

    fun setCountDownEnabled(enabled: Boolean) {
        PlayerSettings.setStartCountDown(enabled)
    }

    fun isLandscapeEnabled(): Boolean {
        return SettingsManager.isLandscape()
    }

    fun isShakeEnabled(): Boolean {
        return PlayerSettings.shakeEnabled
    }

    fun isShotBallEnabled(): Boolean {
        return SettingsManager.getShotBallEnabled()
    }

    fun isShotTipEnabled(): Boolean {
        return PlayerSettings.shotTipEnabled
    }

    fun isShotSoundEnabled(): Boolean {
        return PlayerSettings.shotSoundEnabled
    }

    fun isCountDownEnabled(): Boolean {
        return PlayerSettings.startCountDown

    }

    fun isAudioRecordEnabled(): Boolean {
        return SettingsManager.isAudioRecordEnabled()
    }

    fun isFloatWindowEnabled(): Boolean {
        return SettingsManager.isFloatWindowEnabled()
    }

    fun isHandPaintEnabled(): Boolean {
        return SettingsManager.getHandPaintEnabled()
    }
}
