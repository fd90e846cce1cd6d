/*
 * Collects visibility LiveData for the camera float, hand-paint ball, float window and screenshot
 * ball, and passes enable switches to SettingsManager; state is read from the managers while
 * switches are written only to SettingsManager.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.util2.SettingsManager
import com.fenvaro.screen.ui.manager.FloatShotBallWindowManager
import com.fenvaro.screen.ui.manager.FloatWindowManager
import com.fenvaro.screen.ui.view.CameraFloatManager
import com.fenvaro.screen.ui.view.HandPaintBallManager

class ScreenViewModel(app: Application) : AndroidViewModel(app) {

    val cameraState: LiveData<Boolean> = CameraFloatManager.getVisibleState()

    val paintBallState: LiveData<Boolean> = HandPaintBallManager.getVisibleState()

    /**
     * Uses observeShown rather than getVisibleState like the other managers.
     */
    val floatWindowState: LiveData<Boolean> = FloatWindowManager.observeShown()

    /**
     * Not cached: every get and set goes straight to SettingsManager.
     */
    var isShotBallEnabled: Boolean
        get() = SettingsManager.getShotBallEnabled()
        set(value) = SettingsManager.setShotBallEnabled(value)

    val floatShotBallState: LiveData<Boolean> = FloatShotBallWindowManager.getScreenshotState()

    fun setFloatWindowEnabled(value: Boolean) {
        SettingsManager.setFloatWindowEnabled(value)
    }

    fun setPaintBallEnabled(value: Boolean) {
        SettingsManager.setHandPaintEnabled(value)
    }

}
