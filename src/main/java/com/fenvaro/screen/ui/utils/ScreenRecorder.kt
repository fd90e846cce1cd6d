/*
 * Gathers top-level helper and extension functions for the screen-recording UI: permission checks
 * and themed permission dialogs, opening the app's settings page, system bar and fullscreen window
 * setup, share intents, Glide image loading, and formatters for durations, sizes and dates. Three
 * file-level variables hold the only shared state: the click timestamp behind isFastClick, and the
 * status bar height that initScreenSize stores and getStatusBarHeight returns. initScreenSize must
 * therefore run before that height is non-zero. Dialog helpers take an integer theme where 2 picks
 * the light dialog style and any other value the night style, and they report the user's choice
 * through lambdas. Settings screens open with startActivityForResult, so results return to the
 * calling activity's onActivityResult under code 100 or 103.
 */
package com.fenvaro.screen.ui.utils

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.UiModeManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.Intent.ACTION_SEND_MULTIPLE
import android.content.Intent.EXTRA_STREAM
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.StatFs
import android.os.Vibrator
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.res.ResourcesCompat

import access.PermissionUtils
import app.util2.AndroidUtils
import app.player.CameraPermissionHelper
import app.player.DrawableUtils
import notify.NotificationSettings
import permission.OverlayPermission
import system.RomUtils

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.fenvaro.screen.library.utils.PermissionTool
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.dialog.FloatCameraPopup

import java.lang.reflect.Method
import java.text.SimpleDateFormat
import java.util.Date

import kotlin.Triple

/**
 * Status bar height in pixels, set by initScreenSize; it stays 0 until that runs.
 */
private var statusBarHeight = 0
/**
 * Minimum gap in milliseconds between two calls for isFastClick to return true.
 */
private var clickInterval = 800
/**
 * Time of the previous isFastClick call; starting at 0 makes the first call return true.
 */
private var lastClickTime = 0L
/**
 * Returns true when at least clickInterval ms have passed since the previous call. The timestamp
 * is updated on every call, including those that return false, so taps at 0, 500 and 1000 ms give
 * true, false, false: each gap is only 500 ms. The shared variables are not synchronized.
 */
fun isFastClick(): Boolean {
    val t = System.currentTimeMillis()
    val b = (t - lastClickTime) >= clickInterval
    lastClickTime = t
    return b
}

/**
 * Returns false for landscape and for an undefined orientation alike.
 */
fun Context.isPortrait(): Boolean {
    return resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
}


/**
 * Adding 0.5 before truncating rounds to the nearest pixel for non-negative input; for example 10
 * dp at density 2.75 gives 27.5 + 0.5 = 28.
 */
fun Context.dpToPx(dip: Int): Int {
    val scale = resources.displayMetrics.density
    return (dip * scale + 0.5f).toInt()
}


/**
 * shouldShowRequestPermissionRationale is false both before the first request and after a
 * permanent denial, so both cases open the settings page with request code 103. When it is true,
 * nothing happens here.
 */
fun Activity.requestCameraPermission() {
    if (!ActivityCompat.shouldShowRequestPermissionRationale(
            this,
            Manifest.permission.CAMERA
        )
    ) {
        openAppSettingsForResult(103);
    }
}

/**
 * Width and height are in dp and go through dpToPx before Glide resizes the image. The same
 * resource is used as placeholder and as error image, so a failed load looks like one that is
 * still in progress.
 */
fun ImageView.loadImageDp(
    context: Context,
    resources: Uri,
    placeholderResId: Int,
    width: Int,
    height: Int
) {
    Glide.with(context)
        .load(resources)
        .apply(
            RequestOptions()
                .override(context.dpToPx(width), context.dpToPx(height))
        )
        .placeholder(placeholderResId)
        .error(placeholderResId)
        .into(this)
}

/**
 * Same as loadImageDp, except width and height are passed to Glide as raw pixels.
 */
fun ImageView.loadImage(
    context: Context,
    resources: Uri,
    placeholderResId: Int,
    width: Int,
    height: Int
) {
    Glide.with(context)
        .load(resources)
        .apply(
            RequestOptions()
                .override(width, height)
        )
        .placeholder(placeholderResId)
        .error(placeholderResId)
        .into(this)
}

fun Activity.setStatusBarColor(color: Int) {
    this.window.statusBarColor = color
}

/**
 * true only lays the content out behind the status and navigation bars and leaves both bars
 * visible. false also hides both bars in sticky immersive mode, where a swipe shows them briefly.
 */
fun Activity.setFullScreen(boolean: Boolean) {
    if (boolean) {
        this.window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    } else {
        this.window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    // Set the content to appear under the system bars so that the
                    // content doesn't resize when the system bars hide and show.
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    // Hide the nav bar and status bar
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

}

/**
 * Lays the content out behind both bars in sticky immersive mode and paints the bar backgrounds
 * black; FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for the two color values to take effect.
 */
fun Activity.setTransparentSystemBars() {
    val version = Build.VERSION.SDK_INT
    this.window.decorView.systemUiVisibility =
        (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    this.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    this.window.statusBarColor = Color.BLACK
    this.window.navigationBarColor = Color.BLACK
    // On API 28 and above, short-edges cutout mode lets the window extend into a display cutout on
    // the short edges. The changed attributes must be assigned back to the window to be applied.
    if (version >= Build.VERSION_CODES.P) {
        val lp: WindowManager.LayoutParams = this.window.attributes
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        this.window.attributes = lp
    }
    // Window.addExtraFlags is not part of the public SDK, so it is found by reflection only when
    // RomUtils reports support. Any failure is logged and ignored, and the earlier settings stay
    // in place.
    if (RomUtils.supportsExtraFlags()) {
        try {
            val window: Window = this.window
            val method: Method = Window::class.java.getMethod("addExtraFlags", Integer.TYPE)
            method.invoke(
                window,
                0x00000100 or 0x00000200 or 0x00000400
            )
        } catch (e: Exception) {
            Log.i("Error", "addExtraFlags not found.")
        }
    }
}

/**
 * Sends every URI in one ACTION_SEND_MULTIPLE intent with the wildcard type, so any share target
 * can be offered, and shows the chooser titled with the fenvaro_whichShare string.
 */
fun Context.shareFiles(
    uris: ArrayList<Uri>
) {
    val share = Intent(ACTION_SEND_MULTIPLE)
    share.putParcelableArrayListExtra(EXTRA_STREAM, uris)
    share.type = "*/*"
    startActivity(
        Intent.createChooser(
            share,
            resources.getString(R.string.fenvaro_whichShare)
        )
    )
}

/**
 * A null uri does nothing.
 */
fun Context.shareVideo(
    uri: Uri?
) {
    if (uri != null) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.putExtra(EXTRA_STREAM, uri)
        shareIntent.type = "video/mp4"
        // The chooser gets an empty title. FLAG_ACTIVITY_NEW_TASK allows starting it from a
        // non-activity context, and the read-grant flag gives the receiving app temporary access
        // to the video URI.
        val chooser = Intent.createChooser(shareIntent, "").apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        startActivity(chooser)
    }
}


/**
 * Theme 2 uses the light style and any other value the night style. With isFinish true, both
 * buttons close the calling activity, except when the positive button falls through to the runtime
 * permission request.
 */
fun Activity.showCameraPermissionDialog(theme: Int,isFinish:Boolean = false) {
    val themeClass =
        if (theme == 2) R.style.LightDialog else R.style.NightDialog
    AlertDialog.Builder(
        this,
        themeClass
    )
        .setTitle(R.string.ki)
        .setMessage(R.string.request_camera_permission)
        .setPositiveButton(R.string.jk) { _, _ ->
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.CAMERA
                )
            ) {
                // Rationale is false, so a runtime request could not show a prompt; the settings
                // page opens with code 103 and its result arrives in onActivityResult.
                openAppSettingsForResult(103);
                if(isFinish)
                finish()
            } else {
                // Rationale is true after an earlier ordinary denial, so the system prompt can
                // still be shown.
                CameraPermissionHelper.requestPermission(this)
            }
        }
        .setNegativeButton(R.string.hm) { _, _ ->
            if(isFinish)
            finish()
        }
        .create()
        .show()
}

/**
 * hasCamera and hasFloat are set before show so the popup is built with them.
 */
fun Activity.showFloatAndCameraDialog(
    theme: Int,hasFloat:Boolean,hasCamera:Boolean,
    recordCallBack: () -> Unit,cancelCallBack: () -> Unit) {
    val dialog = FloatCameraPopup(this, theme)
    dialog.hasCamera = hasCamera
    dialog.hasFloat = hasFloat
    // The first lambda goes to cancelCallBack and the second to recordCallBack; the order of the
    // arguments decides which action each popup button triggers.
    dialog.setCallbacks(
        {
            cancelCallBack()
        }, {
            recordCallBack()
        }
    )
    dialog.show()
}
/**
 * Fixed form of showRecordPermissionDialog: the storage group is always hidden, so only the
 * microphone explanation is shown. The dialog cannot be closed by back press or outside touch, so
 * the two text buttons are the only way out.
 */
fun Activity.showStorageMicPermissionDialog(theme: Int,recordCallBack: () -> Unit) {
    @SuppressLint("InflateParams") val v: View = LayoutInflater.from(this)
        .inflate(R.layout.dialog_storage_micro_permission, null, false)
    val themeClass = if (theme == 2) R.style.LightDialog else R.style.NightDialog
    val alertDialog: AlertDialog = AlertDialog.Builder(this, themeClass)
        .setCancelable(false)
        .create()
    // Both icons are loaded once and then tinted to match the theme, with sub-title color for
    // light and icon color for night.
    val drawableStoragePath: Drawable? = ResourcesCompat.getDrawable(
        resources, R.mipmap.pop_save_path, null
    )
    val drawableMicroPath: Drawable? = ResourcesCompat.getDrawable(
        resources, R.mipmap.pop_audio_path, null
    )
    if (theme == 2) {
        v.findViewById<TextView>(R.id.tv_title).setTextColor(resources.getColor(R.color.app_title_color));
        v.findViewById<TextView>(R.id.tv_storage_title)
            .setTextColor(resources.getColor(R.color.app_title_color));
        v.findViewById<TextView>(R.id.tv_storage_content)
            .setTextColor(resources.getColor(R.color.app_sub_title_color));
        v.findViewById<TextView>(R.id.tv_micro_title)
            .setTextColor(resources.getColor(R.color.app_title_color));
        v.findViewById<TextView>(R.id.tv_micro_content)
            .setTextColor(resources.getColor(R.color.app_sub_title_color));
        v.findViewById<TextView>(R.id.tv_cancel)
            .setTextColor(resources.getColor(R.color.app_sub_title_color));
        v.findViewById<ImageView>(R.id.iv_storage)
            .setImageDrawable(
                DrawableUtils.tint(
                    drawableStoragePath,
                    resources.getColor(R.color.app_sub_title_color)
                )
            );
        v.findViewById<ImageView>(R.id.iv_micro).setImageDrawable(
            DrawableUtils.tint(
                drawableMicroPath,
                resources.getColor(R.color.app_sub_title_color)
            )
        );
    } else {
        v.findViewById<TextView>(R.id.tv_title).setTextColor(resources.getColor(R.color.black_theme_big_text));
        v.findViewById<TextView>(R.id.tv_storage_title)
            .setTextColor(resources.getColor(R.color.black_theme_big_text));
        v.findViewById<TextView>(R.id.tv_storage_content)
            .setTextColor(resources.getColor(R.color.black_theme_small_text));
        v.findViewById<TextView>(R.id.tv_micro_title)
            .setTextColor(resources.getColor(R.color.black_theme_big_text));
        v.findViewById<TextView>(R.id.tv_micro_content)
            .setTextColor(resources.getColor(R.color.black_theme_small_text));
        v.findViewById<TextView>(R.id.tv_cancel)
            .setTextColor(resources.getColor(R.color.black_theme_small_text));
        v.findViewById<ImageView>(R.id.iv_storage)
            .setImageDrawable(
                DrawableUtils.tint(
                    drawableStoragePath, resources.getColor(R.color.black_theme_icon)
                )
            );
        v.findViewById<ImageView>(R.id.iv_micro).setImageDrawable(
            DrawableUtils.tint(
                drawableMicroPath,
                resources.getColor(R.color.black_theme_icon)
            )
        )
    }
    // Hiding the storage group leaves only the microphone row visible.
    v.findViewById<View>(R.id.group_storage).visibility = View.GONE
    // Cancel closes the dialog without any callback; the cancel listener below is empty.
    v.findViewById<View>(R.id.tv_cancel).setOnClickListener { view: View? ->
        alertDialog.cancel()
    }
    // dismiss, unlike cancel, does not fire the cancel listener; recordCallBack runs after the
    // dialog is gone.
    v.findViewById<View>(R.id.tv_authorization).setOnClickListener { view: View? ->
        alertDialog.dismiss()
        recordCallBack()
    }
    alertDialog.setOnCancelListener { dialogInterface: DialogInterface? -> }
    alertDialog.setView(v)
    alertDialog.show()

}

/**
 * Shows a non-cancelable dialog explaining the storage and microphone permissions, with each
 * section hidden by its flag. Authorization calls recordCallBack. Each cancel-button tap calls
 * cancelCallBack once, through one of two paths that depend on hideStorage.
 */
fun Activity.showRecordPermissionDialog(
    theme: Int,
    hideMicro: Boolean,
    hideStorage: Boolean,
    recordCallBack: () -> Unit,
    cancelCallBack: () -> Unit
) {
    @SuppressLint("InflateParams") val v: View = LayoutInflater.from(this)
        .inflate(R.layout.dialog_storage_micro_permission, null, false)
    val themeClass =
        if (theme == 2) R.style.LightDialog else R.style.NightDialog
    val alertDialog: AlertDialog = AlertDialog.Builder(this, themeClass )
        .setCancelable(false)
        .create()
    val drawableStoragePath: Drawable? = ResourcesCompat.getDrawable(
        resources, R.mipmap.pop_save_path, null
    )
    val drawableMicroPath: Drawable? = ResourcesCompat.getDrawable(
        resources, R.mipmap.pop_audio_path, null
    )
    if (theme == 2) {
        v.findViewById<TextView>(R.id.tv_title).setTextColor(resources.getColor(R.color.app_title_color));
        v.findViewById<TextView>(R.id.tv_storage_title)
            .setTextColor(resources.getColor(R.color.app_title_color));
        v.findViewById<TextView>(R.id.tv_storage_content)
            .setTextColor(resources.getColor(R.color.app_sub_title_color));
        v.findViewById<TextView>(R.id.tv_micro_title)
            .setTextColor(resources.getColor(R.color.app_title_color));
        v.findViewById<TextView>(R.id.tv_micro_content)
            .setTextColor(resources.getColor(R.color.app_sub_title_color));
        v.findViewById<TextView>(R.id.tv_cancel)
            .setTextColor(resources.getColor(R.color.app_sub_title_color));
        v.findViewById<ImageView>(R.id.iv_storage)
            .setImageDrawable(
                DrawableUtils.tint(
                    drawableStoragePath,
                    resources.getColor(R.color.app_sub_title_color)
                )
            );
        v.findViewById<ImageView>(R.id.iv_micro).setImageDrawable(
            DrawableUtils.tint(
                drawableMicroPath,
                resources.getColor(R.color.app_sub_title_color)
            )
        );
    } else {
        v.findViewById<TextView>(R.id.tv_title).setTextColor(resources.getColor(R.color.black_theme_big_text));
        v.findViewById<TextView>(R.id.tv_storage_title)
            .setTextColor(resources.getColor(R.color.black_theme_big_text));
        v.findViewById<TextView>(R.id.tv_storage_content)
            .setTextColor(resources.getColor(R.color.black_theme_small_text));
        v.findViewById<TextView>(R.id.tv_micro_title)
            .setTextColor(resources.getColor(R.color.black_theme_big_text));
        v.findViewById<TextView>(R.id.tv_micro_content)
            .setTextColor(resources.getColor(R.color.black_theme_small_text));
        v.findViewById<TextView>(R.id.tv_cancel)
            .setTextColor(resources.getColor(R.color.black_theme_small_text));
        v.findViewById<ImageView>(R.id.iv_storage)
            .setImageDrawable(
                DrawableUtils.tint(
                    drawableStoragePath, resources.getColor(R.color.black_theme_icon)
                )
            );
        v.findViewById<ImageView>(R.id.iv_micro).setImageDrawable(
            DrawableUtils.tint(
                drawableMicroPath,
                resources.getColor(R.color.black_theme_icon)
            )
        )
    }
    // Both groups can be hidden at once, which leaves only the title and buttons.
    if(hideStorage)
    v.findViewById<View>(R.id.group_storage).visibility = View.GONE
    if(hideMicro)
    v.findViewById<View>(R.id.group_micro).visibility = View.GONE
    // cancel() fires the OnCancelListener below. With hideStorage true the listener calls
    // cancelCallBack; with it false this click handler does. In both cases the callback runs
    // exactly once per tap.
    v.findViewById<View>(R.id.tv_cancel).setOnClickListener { view: View? ->
        alertDialog.cancel()
        if (!hideStorage) cancelCallBack()
    }
    // dismiss() skips the cancel listener, so cancelCallBack is not called on this path.
    v.findViewById<View>(R.id.tv_authorization).setOnClickListener { view: View? ->
        alertDialog.dismiss()
        recordCallBack()
    }
    // Since the dialog is not cancelable, in the shown code this listener fires only through the
    // cancel button's cancel() call.
    alertDialog.setOnCancelListener { dialogInterface: DialogInterface? ->
        if(hideStorage)
            cancelCallBack()
    }
    alertDialog.setView(v)
    alertDialog.show()

}

/**
 * Builds its own theme from preferences instead of taking it as a parameter. The positive button
 * opens app settings with code 100 and the negative button only closes the dialog.
 */
fun Activity.showStoragePermissionDialog(context: Context) {
    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    // The stored "theme" defaults to 1. Values other than 1 are used as they are: 2 gives the
    // light style and anything else the night style.
    var theme = sharedPreferences.getInt("theme", 1)
    // Theme 1 follows the UiModeManager night mode: night yes resolves to 3, which gives the night
    // dialog, and any other mode to 2, the light dialog.
    if (theme == 1) {
        val modeManager: UiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        theme = if (modeManager.nightMode == UiModeManager.MODE_NIGHT_YES) {
             3
        } else {
            2
        }
    }
    val themeClass =
        if (theme == 2) R.style.LightDialog else R.style.NightDialog
    AlertDialog.Builder(this, themeClass)
        .setTitle(R.string.ki)
        .setMessage(R.string.request_storage_permission)
        .setPositiveButton(R.string.jk, { _, _ ->
            openAppSettings();
        })
        .setNegativeButton(R.string.hm, null)
        .create()
        .show()
}

/**
 * Opens this app's details page in system settings through a "package:" URI built from
 * packageName. The caller sees the return in onActivityResult under requestCode.
 */
fun Activity.openAppSettingsForResult(requestCode: Int) {
    val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
    val uri =
        Uri.fromParts("package", packageName, null)
    intent.data = uri
    startActivityForResult(
        intent,
        requestCode
    )
}

/**
 * Same as openAppSettingsForResult with the request code fixed at 100.
 */
fun Activity.openAppSettings() {
    val intent =
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        )
    val uri: Uri =
        Uri.fromParts("package", packageName, null)
    intent.data = uri
    startActivityForResult(intent, 100)
}

/**
 * Looks up the platform status_bar_height dimen by name. getIdentifier returns 0 when it is
 * missing, and the function then returns 0. The pixel value is truncated, not rounded.
 */
fun Context.readStatusBarHeight(): Int {
    val resourceId: Int =
        resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (resourceId > 0) {
        resources.getDimension(resourceId).toInt()
    } else 0
}

/**
 * Formats milliseconds as mm:ss below one hour and hh:mm:ss from one hour up. Minutes are
 * zero-padded only below 10, so 754000 ms gives "12:34" and 65000 ms gives "01:05".
 */
fun Long.formatElapsedTime(): String {
    var minuteValue = this / (1000L * 60)
    val secondValue = (this % (1000L * 60) / 1000).toInt()
    var timeFormat = ""
    if (minuteValue < 10L) {
        timeFormat += "0"
    } else if (minuteValue >= 60L) {
        val hourValue = minuteValue / 60
        if (hourValue < 10L) {
            timeFormat += "0"
        }
        timeFormat += hourValue.toString() + ":"
        minuteValue %= 60
        if (minuteValue < 10L) {
            timeFormat += "0"
        }
    }
    timeFormat += "$minuteValue:"
    if (secondValue < 10) {
        timeFormat += "0"
    }
    timeFormat += secondValue
    return timeFormat
}

/**
 * Uses the single-argument Vibrator call, which needs the VIBRATE permission in the manifest.
 */
fun Context.vibrate2(milliseconds: Long) {
    val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    vibrator.vibrate(milliseconds)
}

/**
 * Uses binary units, 1024 per step. Values above 100 in MB or KB drop the decimal: 157286400 bytes
 * gives "150 MB", and 5242880 gives "5.0 MB". String.format uses the default locale, so the
 * decimal separator can vary.
 */
fun Long.formatFileSize(): String {
    return when {
        // The GB threshold is an Int product, 1073741824, which is widened for the Long
        // comparison; GB values always keep one decimal.
        this >= 1024 * 1024 * 1024 -> {
            String.format("%.1f GB", this.toFloat() / (1024 * 1024 * 1024))
        }

        this >= 1024 * 1024 -> {
            val value = this.toFloat() / (1024 * 1024)
            if (value > 100) String.format("%.0f MB", value)
            else String.format("%.1f MB", value)
        }

        // Strictly greater than 1024, so exactly 1024 bytes prints as "1024 B" while 1025 prints
        // as "1.0 KB".
        this > 1024 -> {
            val value = this.toFloat() / 1024
            if (value > 100) String.format("%.0f KB", value)
            else String.format("%.1f KB", value)
        }

        else -> String.format("%d B", this)
    }
}

/**
 * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for RECORD_AUDIO as held by this
 * package, not a Boolean.
 */
fun Activity.checkAudioPermission(): Int {
    val permission =
        Manifest.permission.RECORD_AUDIO
    return packageManager.checkPermission(
        permission,
        packageName
    )
}

/**
 * With the overlay permission already granted, action runs at once and no dialog is shown.
 * Otherwise the dialog's OK button only starts the permission request; action is not run on that
 * path, so the caller has to check again afterwards.
 */
fun Activity.checkFloatPermission(
    theme: Int,
    action: () -> Unit
) {
    if (OverlayPermission.hasPermission(this)) {
        action()
        return
    }
    @SuppressLint("InflateParams") val view: View = LayoutInflater.from(this)
        .inflate(R.layout.dialog_float_permission, null, false)
    val tvOk = view.findViewById<TextView>(R.id.tv_dialog_ok)
    val dialog = AlertDialog.Builder(
        this,
        if (theme == 2) R.style.LightDialog else R.style.NightDialog
    )
        .setCancelable(true)
        .create()
    if (theme == 2) {
        view.findViewById<TextView>(R.id.tv_title)
            .setTextColor(resources.getColor(R.color.app_title_color))
        view.findViewById<TextView>(R.id.tv_app_name)
            .setTextColor(resources.getColor(R.color.app_title_color))
        // The switch track drawable is chosen per theme, together with the text colors.
        view.findViewById<SwitchCompat>(R.id.sc_floating_window_value)
            .setTrackResource(R.drawable.theme_white_switch_track_selector)
        view.findViewById<TextView>(R.id.tv_dialog_content)
            .setTextColor(resources.getColor(R.color.app_sub_title_color))
    } else {
        view.findViewById<TextView>(R.id.tv_title)
            .setTextColor(resources.getColor(R.color.black_theme_big_text))
        view.findViewById<TextView>(R.id.tv_app_name)
            .setTextColor(resources.getColor(R.color.black_theme_big_text))
        view.findViewById<SwitchCompat>(R.id.sc_floating_window_value)
            .setTrackResource(R.drawable.theme_black_switch_track_selector)
        view.findViewById<TextView>(R.id.tv_dialog_content)
            .setTextColor(resources.getColor(R.color.black_theme_small_text))
    }
    // The permission request starts before the dialog is dismissed; closing the cancelable dialog
    // in any other way does nothing further.
    tvOk.setOnClickListener {
        OverlayPermission.requestPermission(this)
        dialog.dismiss()
    }
    dialog.setView(view)
    dialog.show()
}

/**
 * Returns whether notifications are enabled for the app. When they are not, it opens the
 * notification settings and calls dismiss before returning false.
 */
fun Activity.checkNotificationPermission(
    dismiss: () -> Unit
): Boolean {
    val manager = NotificationManagerCompat.from(this)
    val areNotificationsEnabled = (manager.areNotificationsEnabled())
    if (!areNotificationsEnabled) {
        NotificationSettings.open(this)
        dismiss()
    }
    return areNotificationsEnabled
}

/**
 * Truncates to whole seconds and splits them into fields: 3725000 ms gives 3725 s, which is hours
 * 1, minutes 2, seconds 5, so "01:02:05". The hours field appears only when non-zero, so 65000 ms
 * gives "01:05".
 */
fun Long.formatDuration(): String {
    val duration = (this / 1000).toInt()
    val seconds = duration % 60
    val minutes = (duration / 60) % 60
    val hours = duration / 3600
    return if (hours > 0) {
        String.format(
            "%02d:%02d:%02d",
            hours, minutes, seconds
        )
    } else {
        String.format(
            "%02d:%02d", minutes, seconds
        )
    }
}

/**
 * Any lookup failure, such as a missing resource id, is printed and returns 0F.
 */
fun getDimensionSafe(context: Context, dimenId: Int): Float {
    return try {
        context.resources.getDimension(dimenId)
    } catch (e: Exception) {
        e.printStackTrace()
        0F
    }
}

/**
 * Returns (total, available, used) bytes for the filesystem holding path, with used equal to total
 * minus available. For example, 1000 blocks of 4096 with 250 available gives 4096000, 1024000 and
 * 3072000. The free space counts only blocks available to the app.
 */
fun getStorageInfo(path: String): Triple<Long, Long, Long> {
    val stat = StatFs(path)
    val availableBlocks = stat.availableBlocksLong
    val blockSize = stat.blockSizeLong
    val availableSpace = availableBlocks * blockSize
    val totalSpace = stat.blockCountLong * blockSize
    val usedSpace = blockSize * stat.blockCountLong - availableSpace
    return Triple(totalSpace, availableSpace, usedSpace)
}

/**
 * Stores the real display size, which includes system decoration areas, in AndroidUtils and caches
 * the status bar height. It must run before getStatusBarHeight is used.
 */
fun Context.initScreenSize(){
    val windowManager = applicationContext
        .getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val point = Point()
    windowManager.defaultDisplay.getRealSize(point)
    AndroidUtils.screenWidth = point.x
    AndroidUtils.screenHeight = point.y
    statusBarHeight = readStatusBarHeight()
}
@SuppressLint("SimpleDateFormat")
fun Long.formatDate(): String {
    // The receiver is in seconds and is multiplied by 1000 because SimpleDateFormat takes
    // milliseconds. The date uses the default time zone.
    val formatter = SimpleDateFormat("yyyy/MM/dd")
    return formatter.format(this * 1000)
}

/**
 * Returns 0 until initScreenSize has run.
 */
fun getStatusBarHeight(): Int {
    return statusBarHeight
}

/**
 * Receiver in seconds. The pattern shows the AM/PM marker followed by a 24-hour time, in the
 * default locale and time zone.
 */
@SuppressLint("SimpleDateFormat")
fun Long.formatTimeOfDay(): String {
    val formatter = SimpleDateFormat("a HH:mm")
    return formatter.format(this * 1000)
}

/**
 * Receiver in seconds; the pattern gives the short weekday name in the default locale.
 */
@SuppressLint("SimpleDateFormat")
fun Long.formatWeekday(): String {
    val format = SimpleDateFormat("E")
    return format.format(
        Date(
            this * 1000
        )
    )
}

fun Activity.requestFloatPermission(){
    OverlayPermission.requestPermission(this)
}

fun Context.showToast(resId: Int) {
    Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
}

/**
 * Storage access is checked through PermissionTool with RequestType.IMAGE.
 */
fun Context.hasStoragePermission(): Boolean{
    val permission = PermissionTool.RequestType.IMAGE
    return PermissionTool.hasPermission(
        this,
        permission
    )
}
/**
 * Checks RECORD_AUDIO through PermissionUtils and returns a Boolean, unlike checkAudioPermission,
 * which returns the raw PackageManager result.
 */
fun Context.hasAudioPermission(): Boolean {
    val permission =
        Manifest.permission.RECORD_AUDIO
    return PermissionUtils.hasPermission(this, permission)
}
