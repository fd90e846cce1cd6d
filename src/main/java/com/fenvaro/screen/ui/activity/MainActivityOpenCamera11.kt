/*
 * Opens the floating camera with the application context if camera permission is held; otherwise
 * it only requests permission and does not open the camera itself.
 */
package com.fenvaro.screen.ui.activity

import com.fenvaro.screen.ui.view.CameraFloatManager
import app.player.CameraPermissionHelper

class MainActivityOpenCamera11(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() = checkCameraAndOpen()

    fun checkCameraAndOpen() {
        if (CameraPermissionHelper.hasPermission(activity)) {
            CameraFloatManager.getOrCreateInstance().openCamera(activity.applicationContext)
        } else {
            CameraPermissionHelper.requestPermission(activity)
        }
    }
}
