/*
 * Starts casting an image or video for a host screen. Both public entry points go through
 * gotoCastPage, which checks the path and stores the cast type and media bean in the shared
 * CastManager and CastMediaManager objects. Then, in the AdUtils interstitial callback, it opens a
 * controller if a device is already set. Without a device it launches SearchDeviceActivity through
 * the caller's ResultLauncher and opens the controller only after RESULT_OK.
 */
package com.fenvaro.ui.cast

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import com.fenvaro.cast_component.data.enums.CastType
import com.fenvaro.ui.cast.manager.CastControlManager
import com.fenvaro.ui.cast.ui.activity.controller.ImageControllerActivity
import com.fenvaro.ui.cast.ui.activity.controller.MediaControllerActivity
import com.fenvaro.ui.cast.ui.activity.search.SearchDeviceActivity
import launcher.ResultLauncher
import media.CastMediaManager
import manager.CastManager
import extension.AdUtils

object SimpleCast {
    private fun gotoCastPage(
        activity: AppCompatActivity,
        registerActivityForResult: ResultLauncher<Intent, ActivityResult>,
        type: CastType, mediaPath: String?, darkMode: Boolean?
    ) {
        // A null or empty path shows a toast and returns before any shared state is touched.
        if (mediaPath.isNullOrEmpty()) {
            Toast.makeText(activity, "Cast: The selected media file path is empty!", Toast.LENGTH_SHORT).show()
            return
        }
        CastControlManager.release(false)
        // The later callbacks read this shared value again, so it decides which controller opens,
        // even after a device search.
        CastManager.castType = type
        CastMediaManager.setCurrentMediaBean(CastMediaManager.createMediaBean(activity, mediaPath))
        AdUtils.showInterstitialAd(activity) {
            // If createMediaBean gave no bean, nothing opens and no message is shown.
            if (CastMediaManager.getCurrentMediaBean() == null) return@showInterstitialAd
            if (CastManager.device != null) {
                if (CastManager.castType == CastType.IMAGE) ImageControllerActivity.start(activity)
                else MediaControllerActivity.launch(activity, darkMode)
            } else {
                gotoSearchDevicePage(activity, registerActivityForResult,darkMode)
            }
        }
    }

    private fun gotoSearchDevicePage(
        activity: AppCompatActivity,
        registerActivityForResult: ResultLauncher<Intent, ActivityResult>,
        darkMode: Boolean?
    ) {
        val intent = Intent(activity, SearchDeviceActivity::class.java)
        intent.putExtra("clear_media_data", false)
        // theme_dark is added only for a non-null darkMode, so BaseActivity otherwise falls back
        // to the system night mode.
        darkMode?.let {
            intent.putExtra("theme_dark",it)
        }
        // Any result other than RESULT_OK, such as the user backing out, ends here with no
        // controller opened.
        registerActivityForResult.launch(intent) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                AdUtils.showInterstitialAd(activity) {
                    Toast.makeText(
                        activity,
                        R.string.cast2_screen_projection_connect_sucess, Toast.LENGTH_SHORT
                    ).show()
                    // The image controller opens without a bean check, while the media controller
                    // needs a current bean.
                    if (CastManager.castType == CastType.IMAGE) ImageControllerActivity.start(activity)
                    else if (CastMediaManager.getCurrentMediaBean() != null) {
                        MediaControllerActivity.launch(activity, darkMode)
                    }
                }
            }
        }
    }

    fun castImage(
        activity: AppCompatActivity,
        registerActivityForResult: ResultLauncher<Intent, ActivityResult>,
        path: String,
        darkMode: Boolean? = null
    ) {
        gotoCastPage(activity, registerActivityForResult, CastType.IMAGE, path,darkMode)
    }

    fun castVideo(
        activity: AppCompatActivity,
        registerActivityForResult: ResultLauncher<Intent, ActivityResult>,
        mediaPath: String?,
        darkMode: Boolean? = null
    ) {
        gotoCastPage(activity, registerActivityForResult, CastType.VIDEO, mediaPath,darkMode)
    }
}
