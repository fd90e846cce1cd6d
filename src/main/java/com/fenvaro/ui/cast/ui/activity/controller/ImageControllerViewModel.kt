/*
 * Starts and stops image casting through CastControlManager and reports stops to the activity
 * through resultData.
 */
package com.fenvaro.ui.cast.ui.activity.controller

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import manager.CastManager
import com.fenvaro.cast_component.data.enums.CastType
import com.fenvaro.ui.cast.manager.CastControlManager

class ImageControllerViewModel(application: Application) : AndroidViewModel(application) {

    val resultData = MutableLiveData<Int>()

    /**
     * Shared by the end callback and both stop outcomes: resets cast type, clears the recorded
     * path so the next play reapplies it, and posts RESULT_OK to close the screen.
     */
    private fun notifyStopped() {
        CastManager.castType = CastType.NONE
        CastControlManager.clearCurrentPath()
        resultData.postValue(Activity.RESULT_OK)
    }

    override fun onCleared() {
        super.onCleared()
        // Whichever stop callback runs, the control is then released and the cast state reset.
        CastControlManager.control?.stop({
            CastControlManager.release()
        }) {
            CastControlManager.release()
        }
    }

    fun playImage(lifecycle: Lifecycle, path: String?, name: String?) {
        if (path.isNullOrEmpty() || name.isNullOrEmpty()) return
        // Once the control is ready it plays; when playback ends the same stop handling as
        // stopCast runs.
        CastControlManager.initControl(path, lifecycle) {
            setReadyCallback {
                CastControlManager.control?.play()
            }
            setEndCallback {
                notifyStopped()
            }
        }
    }

    fun stopCast() {
        CastControlManager.control?.stop({ notifyStopped() }) {
            notifyStopped()
        }
    }
}
