/*
 * Shows a dialog offering to stop or resume the screen recording over a one-pixel host window, and
 * ends the activity once that dialog is dismissed. initPermission applies the stored theme, opens
 * the dialog and registers a receiver that dismisses the dialog on a close broadcast. That
 * receiver is unregistered in onDestroy. While the dialog is up, the floating hand-paint canvas is
 * hidden; it is shown again on dismiss only if it had been visible before.
 */
package com.fenvaro.screen.ui.activity

import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.preference.PreferenceManager
import android.util.Log
import android.view.Gravity
import androidx.appcompat.app.AppCompatDelegate
import app.player.BroadcastSender
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.base.BaseActivity
import com.fenvaro.screen.ui.dialog.ShakeDialog
import com.fenvaro.screen.ui.view.HandPaintCanvas

class ShowShakeDialogActivity : BaseActivity() {
    /**
     * Readable from outside but set only inside this class; it stays null until showSaveDialog
     * runs.
     */
    var saveDialog: ShakeDialog? = null
        private set
    // Theme values: 1 follows the system, 2 is light, 3 is dark
    private var themePreference = 1
    private var appliedTheme = 2
    /**
     * Records whether the canvas was visible before the dialog hid it.
     */
    private var paintWasShowing = false

    companion object {
        fun launch(context: Context) {
            val intent = Intent(context, ShowShakeDialogActivity::class.java)
            // Needed because context need not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId() = R.layout.activity_request_screen_recorder_permission
    override fun initPermission() {
        super.initPermission()
        applyTheme()
        showSaveDialog()
        registerCloseReceiver()
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    /**
     * Dismissing the dialog triggers onSaveDialogDismissed, so the close broadcast also ends the
     * activity.
     */
    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "shake_dialog_close" -> saveDialog?.dismiss()
            }
        }
    }

    private fun registerCloseReceiver() {
        val filter = IntentFilter().apply {
            addAction("shake_dialog_close")
        }
        registerReceiver(closeReceiver, filter)
    }

    override fun beforeSetContentView() {
        super.beforeSetContentView()
        setupWindowLayout()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(closeReceiver)
    }

    private fun showSaveDialog() {
        saveDialog = ShakeDialog(this, appliedTheme)
        // The first action stops the recording and the second resumes it. Each dismisses the
        // dialog first, which finishes the activity, and then sends its broadcast.
        saveDialog?.setActions({
            saveDialog?.dismiss()
            BroadcastSender.send(this, Intent("notify_screen_record_stop"))
        }, {
            saveDialog?.dismiss()
            BroadcastSender.send(this, Intent("notify_screen_record_resume"))
        })
        saveDialog.let {
            Log.d("qtester", "saveDialog")
            paintWasShowing = HandPaintCanvas.isFloatingShowing()
            if (paintWasShowing) {
                HandPaintCanvas.getOrCreate().hideView()
            }

            saveDialog?.showDialog()
            saveDialog?.setOnDismissListener {
                onSaveDialogDismissed(it)
            }
        }
    }

    private fun onSaveDialogDismissed(dialog: DialogInterface) {
        // Calling finish does not stop the rest of this method, so the canvas can still be
        // restored.
        finish()
        Log.d("qtester", "saveDialog?.setOnDismissListene")
        // Shown again on dismiss only if it was showing before the dialog opened.
        if (paintWasShowing) HandPaintCanvas.getOrCreate().showView()
    }

    private fun applyTheme() {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        // A stored 1 follows the system night mode; any result other than 2 means night mode.
        themePreference = pref.getInt("theme", 1)
        var targetTheme = themePreference
        if (themePreference == 1) {
            val uiMode = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            targetTheme = when (uiMode.nightMode) {
                UiModeManager.MODE_NIGHT_YES -> 3
                else -> 2
            }
        }

        appliedTheme = targetTheme
        if (targetTheme == 2) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }
    }

    // Shrinks the host window to a single pixel in the top corner so only the dialog is visible
    private fun setupWindowLayout() {
        val window = window
        window.setGravity(Gravity.START or Gravity.TOP)
        val params = window.attributes
        params.x = 0
        params.y = 0
        params.height = 1
        params.width = 1
        window.attributes = params
    }
}
