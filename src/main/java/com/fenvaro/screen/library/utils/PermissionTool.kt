/*
 * Runs storage and media permission requests through process-wide state for one registered
 * activity at a time. init must run first to register two launchers; until then, requests store
 * their state but nothing is launched. Each request saves its callback and permission name in
 * shared fields. The runtime-permission result or the return from a settings screen then reads
 * those fields back to pick the callback method. On Android 13 and later, the ALL type goes
 * through an explanatory dialog and the all-files-access settings screen instead of a runtime
 * prompt.
 */
package com.fenvaro.screen.library.utils

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.fenvaro.screen.library.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers

object PermissionTool {

    @JvmStatic
    @SuppressLint("NewApi")
    fun registerPermissionResult(activity: AppCompatActivity?) {
        if (activity == null) return
        permissionLauncher =
            activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) {
                onPermissionResult(activity, activity, it)
            }
    }

    /**
     * Stays null until registration, and launch calls through a null launcher are skipped.
     */
    private var permissionLauncher: ActivityResultLauncher<String>? = null
    private var settingsLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Each new request overwrites this, so when requests overlap only the latest caller hears the
     * outcome.
     */
    var resultCallback: PermissionCallback? = null
        private set
    private var showDeniedMessage = false
    /**
     * Decides which denial text is shown and which permission is rechecked after returning from
     * settings.
     */
    private var pendingPermission: String = ""
    
    @SuppressLint("InlinedApi")
    private fun getPermissionName(type: RequestType): String {
        return if (Build.VERSION.SDK_INT >= getMediaPermissionSdk()) {
            when (type) {
                RequestType.IMAGE -> Manifest.permission.READ_MEDIA_IMAGES
                RequestType.VIDEO -> Manifest.permission.READ_MEDIA_VIDEO
                RequestType.AUDIO -> Manifest.permission.READ_MEDIA_AUDIO
                RequestType.MEDIA -> ""
                RequestType.ALL -> Manifest.permission.MANAGE_EXTERNAL_STORAGE
            }
        } else if ((Build.VERSION.SDK_INT >= getScopedStorageSdk())) {
            Manifest.permission.READ_EXTERNAL_STORAGE
        } else {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        }
    }

    @JvmStatic
    @SuppressLint("InlinedApi")
    fun requestPermissionByType(
        context: Context?, type: RequestType, showDeniedMessage: Boolean,
        result: PermissionCallback
    ) {
        val permission = getPermissionName(type)
        // With no permission to ask for, this returns without calling any callback method.
        if (permission.isEmpty()) return
        // Below 33, ALL resolves to the ordinary storage permission, so it follows the same
        // check-then-request path as the other types.
        if (type == RequestType.ALL) {
            if (Build.VERSION.SDK_INT >= getMediaPermissionSdk()) {
                requestAllFilesAccess(context, result)
            } else if (isPermissionGranted(context, permission)) {
                result.onGranted()
            } else {
                requestPermission(context, permission, showDeniedMessage, result)
            }
        } else {
            // An already granted permission reports onGranted synchronously and leaves the shared
            // state untouched.
            if (isPermissionGranted(context, permission)) {
                result.onGranted()
            } else {
                requestPermission(context, permission, showDeniedMessage, result)
            }
        }
    }

    @JvmStatic
    fun requestPermission(
        context: Context?,
        permission: String,
        showDeniedMessage: Boolean,
        result: PermissionCallback
    ) {
        // The context is only null-checked; the prompt is shown through the launcher registered by
        // init.
        if (context == null) return
        // The state is stored before launching so the result lambda can read this request's
        // callback and permission.
        resultCallback = result
        this.showDeniedMessage = showDeniedMessage
        pendingPermission = permission
        permissionLauncher?.launch(permission)
    }

    /**
     * 请求权限
     */
    @JvmStatic
    fun requestAllFilesAccess(context: Context?, result: PermissionCallback) {
        // The settings screen opens only if the user presses OK in the dialog.
        if (context == null) return
        showManageStorageDialog(context, result)
    }

    @JvmStatic
    fun hasPermission(context: Context?, type: RequestType): Boolean {
        val permission = getPermissionName(type)
        if (context == null || permission.isEmpty()) return false
        // Mirrors the routing in requestPermissionByType, so a check and a request agree on which
        // permission decides.
        if (type == RequestType.ALL) {
            return if (Build.VERSION.SDK_INT >= getMediaPermissionSdk()) {
                hasAllFilesAccess()
            } else {
                isPermissionGranted(context, permission)
            }
        } else {
            return isPermissionGranted(context, permission)
        }
    }

    @JvmStatic
    fun isPermissionGranted(context: Context?, permission: String): Boolean {
        if (context == null) return false
        // All-files access is granted from a settings screen rather than a runtime prompt, so it
        // is read through isExternalStorageManager.
        if (permission == Manifest.permission.MANAGE_EXTERNAL_STORAGE) {
            return hasAllFilesAccess()
        } else
            return ContextCompat.checkSelfPermission(
                context,
                permission
            ) == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun hasAllFilesAccess(): Boolean {
        // isExternalStorageManager exists only from API 30, so older devices report false.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else false
    }

    @JvmStatic
    fun requestPermissionDirectly(activity: Activity?, permission: String) {
        val context = activity ?: return
        if (isPermissionGranted(context, permission)) return
        // Uses the platform request with code 2, which bypasses the launcher, so its result never
        // reaches onPermissionResult (codes 0 and 1 are the screens' audio and storage answers).
        ActivityCompat.requestPermissions(context, arrayOf(permission), 2)
    }

    /**
     * From this level on, READ_EXTERNAL_STORAGE replaces WRITE_EXTERNAL_STORAGE in
     * getPermissionName.
     */
    private fun getScopedStorageSdk(): Int {
        return 30 // Build.VERSION_CODES.R
    }

    private fun getMediaPermissionSdk(): Int {
        return 33 // Build.VERSION_CODES.TIRAMISU
    }

    private fun onPermissionResult(
        activity: AppCompatActivity?,
        requestActivity: AppCompatActivity,
        isGranted: Boolean
    ) {
        if (isGranted) {
            // On 13 and later, granting images immediately asks for video too, and the reverse.
            // The caller is not told how that follow-up ends.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (pendingPermission == Manifest.permission.READ_MEDIA_IMAGES) {
                    requestPermissionDirectly(activity, Manifest.permission.READ_MEDIA_VIDEO)
                } else if (pendingPermission == Manifest.permission.READ_MEDIA_VIDEO) {
                    requestPermissionDirectly(activity, Manifest.permission.READ_MEDIA_IMAGES)
                }
                // onGranted is posted 100 ms later on the main thread, after the follow-up request
                // has been issued, and does not wait for its answer.
                CoroutineScope(Dispatchers.Main).launch() {
                    delay(100)
                    resultCallback?.onGranted()
                }
            } else {
                resultCallback?.onGranted()
            }
        } else {
            // After a denial, a false rationale flag means the system will not prompt again.
            // Example: READ_MEDIA_AUDIO denied for good with showDeniedMessage true shows the
            // audio text, then calls onPermanentlyDenied at once without waiting for the dialog.
            if (!requestActivity.shouldShowRequestPermissionRationale(pendingPermission)) {
                if (showDeniedMessage) {
                    showPermissionDeniedDialog(
                        requestActivity,
                        when (pendingPermission) {
                            Manifest.permission.READ_MEDIA_IMAGES -> R.string.no_permission_image
                            Manifest.permission.READ_MEDIA_VIDEO -> R.string.no_permission_video
                            Manifest.permission.READ_MEDIA_AUDIO -> R.string.no_permission_audio
                            else -> R.string.no_permission_storage
                        }
                    )
                }
                resultCallback?.onPermanentlyDenied()
            } else {
                resultCallback?.onRationaleNeeded()
            }
        }
    }

    @JvmStatic
    fun showPermissionDeniedDialog(activity: AppCompatActivity?, @StringRes message: Int) {
        if (activity == null) return
        AlertDialog.Builder(activity)
            .setTitle(R.string.request_permission)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
                // The OK button opens app details through settingsLauncher, whose return rechecks
                // pendingPermission and reports again through resultCallback.
                openAppSettings(activity)
            }
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
            .create()
            .show()
    }

    private fun showManageStorageDialog(context: Context, result: PermissionCallback) {
        AlertDialog.Builder(context)
            .setTitle(R.string.request_permission)
            .setMessage(R.string.request_file_sm_)
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
                resultCallback = result
                // These are set only on OK, so the settings result is checked against all-files
                // access for this caller.
                pendingPermission = Manifest.permission.MANAGE_EXTERNAL_STORAGE
                settingsLauncher?.launch(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
            }
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
                // Cancel reports cancel() without touching the stored callback or
                // pendingPermission.
                result.cancel()
            }
            .create()
            .show()
    }

    private fun openAppSettings(activity: AppCompatActivity) {
        val intent = Intent().apply {
            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            // The package URI opens this app's own details page.
            val uri = Uri.fromParts("package", activity.packageName, null)
            data = uri
        }
        settingsLauncher?.launch(intent)
    }

    @JvmStatic
    fun init(activity: AppCompatActivity?) {
        // Both launchers must be registered here because the request methods only launch through
        // them.
        registerSettingsLauncher(activity)
        registerPermissionResult(activity)
    }

    private fun registerSettingsLauncher(activity: AppCompatActivity?) {
        if (activity == null) return
        settingsLauncher =
            activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                // Any return from a settings screen rechecks the stored permission. A refusal is
                // reported as onRationaleNeeded, not as permanently denied.
                if (isPermissionGranted(activity, pendingPermission)) {
                    resultCallback?.onGranted()
                } else {
                    resultCallback?.onRationaleNeeded()
                }
            }
    }

    /**
     * Selects the permission through getPermissionName. MEDIA yields a request only below API 33.
     */
    enum class RequestType {
        IMAGE,
        VIDEO,
        AUDIO,
        MEDIA,
        ALL,
    }

    /**
     * Outcomes reported to a requester. cancel comes only from the Cancel button of the
     * all-files-access dialog.
     */
    interface PermissionCallback {
        fun onGranted()
        fun onRationaleNeeded()
        fun onPermanentlyDenied()
        fun cancel()
    }
}
