/*
 * Requests runtime permissions through a PermissionRequest flow and reacts to every state it
 * emits. A granted state first calls the listener's onPermissionsUpdated, then optionally shows an
 * interstitial ad, and calls onPermissionGranted once the ad is dismissed or at once if none is
 * shown. A denied state only shows a toast. Any other state opens a dialog whose positive button
 * sends the user to this app's system settings page. hasPermissions is a synchronous check of the
 * current grants.
 */
package com.fenvaro.videotoolui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.fenvaro.promotion.ads.helper.AdsHelper
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import permission.PermissionRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import callbacks.InterstitialAdShowCallback

internal object PermissionUtils {

    private val TAG = PermissionUtils::class.java.simpleName
    val mediaLocationPermissions =
        arrayOf(
            android.Manifest.permission.ACCESS_MEDIA_LOCATION
        )

    /**
     * Returns true only if every permission is granted, so an empty array yields true.
     */
    fun hasPermissions(context: Context, permissions: Array<String>): Boolean = permissions.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * If the ad helper reports it handled the show, the callback is left for the ad to drive;
     * otherwise onDismissed is called directly, so with isAdEnable false the grant path continues
     * synchronously.
     */
    private fun showAdOrRunCall(activity: Activity, adCallback: InterstitialAdShowCallback, isAdEnable: Boolean) {
        if (isAdEnable) {
            val handled: Boolean = AdsHelper.getInstance(activity.application).showInterstitialAd(
                activity,
                "",
                true,
                adCallback
            )
            if (handled) return
        }
        adCallback.onDismissed()
    }

    /**
     * The scope defaults to the request's own scope. Each emitted state is handled, so every
     * granted emission repeats the listener calls, and emissions after the activity is destroyed
     * are ignored.
     */
    fun go2WithPermission(activity: Activity, permissionsFlow: PermissionRequest, permissionListener: PermissionListener?, permissions: Array<String>, isAdEnable: Boolean, coroutineScope: CoroutineScope = permissionsFlow.scope()) {
        coroutineScope.launch {
            permissionsFlow.request(*permissions).collect() { permissionState ->
                if (activity.isDestroyed) return@collect
                when {
                    permissionState.isGranted() -> {
                        permissionListener?.onPermissionsUpdated()
                        // onShown is empty: onPermissionGranted is reached when the ad is
                        // dismissed, or at once when none is shown.
                        showAdOrRunCall(activity, object : InterstitialAdShowCallback {
                            override fun onShown() {
                            }

                            override fun onDismissed() {
                                permissionListener?.onPermissionGranted()
                            }
                        }, isAdEnable)
                    }
                    permissionState.isDenied() -> {
                        // The denied branch does not retry or open settings; the user only sees
                        // the toast.
                        Toast.makeText(activity, R.string.fenvaro_msgs_cant_create_console, Toast.LENGTH_SHORT).show()
                    }
                    else -> {
                        // Reached for any state that is neither granted nor denied.
                        MaterialAlertDialogBuilder(activity, R.style.Theme_Fenvaro_AlertDialog)
                            .setTitle(R.string.fenvaro_error)
                            .setMessage(R.string.fenvaro_error_permissions)
                            .setNegativeButton(R.string.fenvaro_exit) { dialog, _ ->
                                Toast.makeText(activity, R.string.fenvaro_msgs_cant_create_console, Toast.LENGTH_SHORT).show()
                            }
                            .setPositiveButton(R.string.fenvaro_settings) { dialog, _ ->
                                val intent =
                                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                        // The package URI points the details screen at this app
                                        // rather than a generic list.
                                        data = Uri.fromParts("package", activity.packageName, null)
                                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                    }
                                activity.startActivity(intent)
                            }
                            .show()
                    }
                }
            }
        }
    }

    /**
     * Implementers supply go(); by default a grant runs go(), and the update hook does nothing.
     */
    interface PermissionListener {
        fun go()

        fun onPermissionGranted() = go()

        fun onPermissionsUpdated() {}
    }
}
