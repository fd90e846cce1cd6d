/*
 * Shows an invisible permission gate before a floating camera view is opened: the window is shrunk
 * to one pixel, a theme is chosen from preferences, and then the overlay and camera permissions
 * are checked in that order. When the user leaves for the overlay settings, the next step is held
 * in permissionStep and run from onResume. When the camera permission is held, finishWithCallback
 * runs the callback passed to start, opens the camera through CameraFloatManager and closes the
 * activity. Cancelling the dialog, or coming back without the overlay permission, simply finishes.
 */
package com.fenvaro.screen.ui.activity

import android.app.AlertDialog
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import app.player.CameraPermissionHelper
import permission.OverlayPermission
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.base.BaseActivity
import com.fenvaro.screen.ui.utils.showCameraPermissionDialog
import com.fenvaro.screen.ui.view.CameraFloatManager

class CameraXActivity : BaseActivity() {
    /**
     * Stored preference: 1 follows the system, 2 is light and 3 is dark; currentTheme holds the
     * resolved 2 or 3 that the dialogs use.
     */
    private var themeMode = 1
    private var currentTheme = 2
    private var permissionStep: (() -> Unit)? = null
    /**
     * Runs the callback at once if the overlay permission is already held; otherwise it shows a
     * dialog whose confirm button defers the callback until onResume.
     */
    private fun showFloatPermissionDialog(callback: () -> Unit) {
        if (OverlayPermission.hasPermission(this)) {
            callback()
        } else {
            val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_float_permission, null, false)
            val okBtn = dialogView.findViewById<TextView>(R.id.tv_dialog_ok)
            // The dialog style and the colours below depend on currentTheme, so applyTheme must
            // run first, as initPermission does.
            val dialog = AlertDialog.Builder(
                this, if (currentTheme == 2) R.style.LightDialog else R.style.NightDialog
            ).setCancelable(true).create()

            if (currentTheme == 2) {
                dialogView.findViewById<TextView>(R.id.tv_title).setTextColor(resources.getColor(R.color.app_title_color))
                dialogView.findViewById<TextView>(R.id.tv_app_name).setTextColor(resources.getColor(R.color.app_title_color))
                dialogView.findViewById<SwitchCompat>(R.id.sc_floating_window_value).setTrackResource(R.drawable.theme_white_switch_track_selector)
                dialogView.findViewById<TextView>(R.id.tv_dialog_content).setTextColor(resources.getColor(R.color.app_sub_title_color))
            } else {
                dialogView.findViewById<TextView>(R.id.tv_title).setTextColor(resources.getColor(R.color.black_theme_big_text))
                dialogView.findViewById<TextView>(R.id.tv_app_name).setTextColor(resources.getColor(R.color.black_theme_big_text))
                dialogView.findViewById<SwitchCompat>(R.id.sc_floating_window_value).setTrackResource(R.drawable.theme_black_switch_track_selector)
                dialogView.findViewById<TextView>(R.id.tv_dialog_content).setTextColor(resources.getColor(R.color.black_theme_small_text))
            }

            // Confirming opens the overlay permission request and closes the dialog; the pending
            // callback runs in onResume once the user returns with the permission granted.
            okBtn.setOnClickListener { permissionStep = callback; onDialogConfirm(dialog, it) }
            // Back press or an outside tap cancels the dialog and ends the activity without
            // running the callback.
            dialog.setOnCancelListener { finish() }

            dialog.setView(dialogView)
            dialog.show()
        }
    }

    private fun onDialogConfirm(dialog: AlertDialog, view: View) {
        requestOverlayPermission()
        dialog.dismiss()
    }

    /**
     * The camera is opened with the application context, so the floating view is not tied to this
     * activity, which finishes right after.
     */
    private fun finishWithCallback() {
        pendingCallback?.invoke()
        val manager = CameraFloatManager.getOrCreateInstance()
        manager.openCamera(applicationContext)
        finish()
    }

    /**
     * 使当前Activity窗口大小缩至最小
     *
     */
    private fun shrinkWindow() {
        val window: Window = window
        window.setGravity(Gravity.TOP or Gravity.START)
        val params = window.attributes
        params.x = 0
        params.y = 0
        // A 1x1 window at the top-left corner keeps the activity from covering the screen while
        // its dialogs are shown.
        params.height = 1
        params.width = 1
        window.attributes = params
    }

    private fun applyTheme() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // A missing "theme" key defaults to 1, following the system.
        themeMode = prefs.getInt("theme", 1)

        // 1. 计算当前要应用的“具体主题”
        currentTheme = if (themeMode == 1) {
            // 跟随系统：问系统现在是亮还是暗
            val um = getSystemService(UI_MODE_SERVICE) as UiModeManager
            // Example: with themeMode 1 and the system in night mode, currentTheme becomes 3. Any
            // stored value other than 1 is used as is, so only 2 takes the light branch.
            if (um.nightMode == UiModeManager.MODE_NIGHT_YES)
                3
            else
                2
        } else {
            // 2=亮，3=暗，直接沿用
            themeMode
        }

        // 2. 根据 currentTheme 应用主题
        if (currentTheme == 2) {
            // 亮色
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            setTheme(R.style.AppTheme)
        } else {
            // 暗色
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            setTheme(R.style.AppThemeDayNight)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 103 is handled. The permission is checked again through the helper
        // instead of reading grantResults.
        when (requestCode) {
            103 -> {
                if (CameraPermissionHelper.hasPermission(this)) {
                    finishWithCallback()
                } else {
                    // On denial the activity stays open and shows the camera permission dialog in
                    // the current theme.
                    showCameraPermissionDialog(
                        this, currentTheme, true
                    )
                }
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_request_screen_recorder_permission

    override fun initPermission() {
        super.initPermission()
        applyTheme()

        // The overlay permission is checked first; the camera check runs only when it is already
        // held, or once the user returns from the overlay settings with it granted.
        showFloatPermissionDialog {
            if (CameraPermissionHelper.hasPermission(this)) {
                finishWithCallback()
            } else {
                CameraPermissionHelper.requestPermission(this)
            }
        }
    }

    /**
     * 在此方法中设置Activity窗口属性
     *
     */
    override fun beforeSetContentView() {
        super.beforeSetContentView()
        shrinkWindow()
        // Lets the tiny window be laid out without the usual screen-edge limits.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
    }

    override fun onResume() {
        super.onResume()
        // permissionStep is set only after the overlay dialog's confirm button, so ordinary
        // resumes return here. Clearing it before the call keeps a later resume from running it
        // twice.
        val step = permissionStep ?: return
        permissionStep = null
        if (OverlayPermission.hasPermission(this)) step() else finish()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * 请求悬浮窗权限
     *
     */
    private fun requestOverlayPermission() {
        OverlayPermission.requestPermission(this@CameraXActivity)
    }

    companion object {
        /**
         * Held in the companion because a lambda cannot travel in the Intent. It is shared across
         * all instances and read only in finishWithCallback.
         */
        private var pendingCallback: (() -> Unit)? = null

        /**
         * 启动屏幕录制器授权页面
         *
         */
        fun start(context: Context, callback: (() -> Unit)? = null) {
            val intent = Intent(context, CameraXActivity::class.java)
            // Needed when the caller's context is not an Activity, since starting an activity from
            // such a context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            // Assigned after startActivity returns. It is read only later, once the permissions
            // are granted.
            pendingCallback = callback
        }
    }
}
