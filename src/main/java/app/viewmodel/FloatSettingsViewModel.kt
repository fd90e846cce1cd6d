/*
 * Exposes camera float and hand-paint ball visibility as LiveData, taken from their managers once
 * at construction.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.fenvaro.screen.ui.view.CameraFloatManager
import com.fenvaro.screen.ui.view.HandPaintBallManager

class FloatSettingsViewModel(app: Application) : AndroidViewModel(app) {

    val cameraState: LiveData<Boolean> = CameraFloatManager.getVisibleState()

    /**
     * Reads HandPaintBallManager, not a float window manager.
     */
    val floatWindowState: LiveData<Boolean> = HandPaintBallManager.getVisibleState()

}
