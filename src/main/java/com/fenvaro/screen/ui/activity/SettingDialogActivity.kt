/*
 * Hosts SettingDialog in an invisible 1x1 window and finishes as soon as the dialog is dismissed.
 * initPermission applies the saved theme first, because the dialog is built with the resulting
 * themeMode. It then registers a receiver for "change_setting" broadcasts and observes two
 * LiveData values from FloatSettingsViewModel. The broadcast refreshes the dialog's screenshot
 * switch, and the LiveData values set its camera and hand-paint switches. All updates are skipped
 * once settingDialog is null. onDestroy dismisses the dialog and unregisters the receiver.
 */
package com.fenvaro.screen.ui.activity

import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.preference.PreferenceManager
import android.view.Gravity
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.ViewModelProvider
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.base.BaseActivity
import com.fenvaro.screen.ui.dialog.SettingDialog
import java.lang.ref.WeakReference
import app.viewmodel.FloatSettingsViewModel

class SettingDialogActivity : BaseActivity() {
    companion object {
        /**
         * NEW_TASK allows launching from a non-activity context.
         */
        fun launch(context: Context) {
            val intent = Intent(context, SettingDialogActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    private var settingDialog: SettingDialog? = null
    /**
     * These defaults are replaced in applyTheme before the dialog is created.
     */
    private var themeSetting: Int = 1
    private var themeMode: Int = 2
    /**
     * Assigned in registerSettingReceiver; onDestroy unregisters it, so it must be set before
     * destruction.
     */
    private lateinit var receiver: ChangeSettingReceiver
    private val viewModel: FloatSettingsViewModel by lazy {
        ViewModelProvider(this).get(FloatSettingsViewModel::class.java)
    }

    private fun registerSettingReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("change_setting")
        receiver = ChangeSettingReceiver(this)
        this.registerReceiver(receiver, intentFilter)
    }

    /**
     * A 1x1 px window at the top-left keeps the activity itself out of sight, so only the dialog
     * shows.
     */
    private fun hideWindow() {
        val window = this.window
        // Hide the window
        window.setGravity(Gravity.START or Gravity.TOP)
        val layoutParams = window.attributes
        layoutParams.x = 0
        layoutParams.y = 0
        layoutParams.height = 1
        layoutParams.width = 1
        window.attributes = layoutParams
    }

    /**
     * Example: stored 1 with system night mode on gives themeMode 3, which selects MODE_NIGHT_YES.
     * Stored 2 gives light. Any other stored value is used as is.
     */
    private fun applyTheme() {
        // Restore user theme (1 = follow system)
        this.themeSetting =  PreferenceManager.getDefaultSharedPreferences(this)
            .getInt(
                "theme",
                1
            )

        // 2 = light, 3 = dark
        this.themeMode = if (themeSetting == 1) {
            // get system theme
            val uiModeManager =
                this.getSystemService(UI_MODE_SERVICE) as UiModeManager
            if (uiModeManager.nightMode == UiModeManager.MODE_NIGHT_YES) {
                3
            } else {
                2
            }
        } else {
            this.themeSetting

        }

        // Only 2 maps to light; every other value, including unexpected ones, selects night mode.
        if (themeMode == 2) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }
    }

    private fun showSettingDialog() {
        // Continue with dialog display
        settingDialog =
            SettingDialog(this, themeMode)

        settingDialog?.showDialog(this)
        // Dismissing the dialog finishes the activity, so the activity lives only as long as the
        // dialog.
        settingDialog?.setOnDismissListener { _ ->
            this@SettingDialogActivity.finish()
        }
    }

    private fun observeViewModel() {
        // Observing with the activity as owner delivers values only while it is started and drops
        // the observers on destroy.
        viewModel.cameraState.observe(this) {
            this.onFirstSettingChanged(it)
        }
        viewModel.floatWindowState.observe(this) {
            this.onSecondSettingChanged(it)
        }
    }

    private class ChangeSettingReceiver(settingDialogActivity: SettingDialogActivity) :
        BroadcastReceiver() {
        /**
         * The weak reference keeps the receiver from holding the activity; once it is collected,
         * broadcasts are ignored.
         */
        private val activityRef = WeakReference<SettingDialogActivity>(settingDialogActivity)

        override fun onReceive(context: Context?, intent: Intent?) {
            val activity = activityRef.get()
            val action = intent?.action
            if (activity != null) {
                // Actions other than "change_setting" are ignored.
                when (action) {
                    "change_setting" -> activity.refreshDialog()
                }
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_request_screen_recorder_permission
    }

    override fun onDestroy() {
        super.onDestroy()
        // Setting the field to null makes later refresh and observer calls do nothing.
        if (settingDialog != null) {
            settingDialog?.dismiss()
            settingDialog = null
        }
        this.unregisterReceiver(receiver)
    }

    override fun beforeSetContentView() {
        super.beforeSetContentView()
        hideWindow()
        // FLAG_LAYOUT_NO_LIMITS lets the window extend beyond the screen bounds.
        this.window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
    }

    override fun initPermission() {
        super.initPermission()
        // applyTheme must run before showSettingDialog, because the dialog is constructed with
        // themeMode.
        applyTheme()
        showSettingDialog()
        registerSettingReceiver()
        observeViewModel()
    }

    private fun refreshDialog() {
        if (settingDialog != null) {
            settingDialog?.refreshScreenShotSwitch()
        }
    }

    private fun onFirstSettingChanged(state: Boolean) {
        if (settingDialog != null) {
            settingDialog?.setCameraChecked(state)
        }
    }

    private fun onSecondSettingChanged(state: Boolean) {
        if (settingDialog != null) {
            settingDialog?.setHandPaintChecked(state)
        }
    }
}
