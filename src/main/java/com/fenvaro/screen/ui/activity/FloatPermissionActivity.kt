/*
 * Acts as a near-invisible 1×1 activity that checks the overlay permission and, for request type
 * 1, opens the settings dialog activity once the permission is held. start launches the activity
 * and, only when the launch succeeds, stores the type and action in companion fields that
 * setWidget reads. setWidget applies the stored theme, then either runs the step at once when the
 * permission is held or shows a themed dialog. The dialog's OK button sends the user to the
 * permission screen. Closing the dialog by any route finishes the activity, so the step runs only
 * when the permission was already granted at setWidget time.
 */
package com.fenvaro.screen.ui.activity

import android.app.AlertDialog
import android.app.UiModeManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.preference.PreferenceManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.base.BaseActivity
import permission.OverlayPermission

class FloatPermissionActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.activity_request_screen_recorder_permission
    private var themeSetting = Theme.SYSTEM
    private var currentTheme = Theme.LIGHT

    companion object {

        /**
         * Shared by all instances, so a later start overwrites values that have not been read yet.
         */
        private var pendingAction: (() -> Unit)? = null
        private var requestType = 0

        /**
         * @param type 1 opens the settings dialog once the overlay permission is granted
         */
        fun start(mContext: Context, type: Int = 0, action: (() -> Unit)? = null) {
            val starter = Intent(mContext, FloatPermissionActivity::class.java)
            starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // A failed launch is logged and returns early, leaving the previous pendingAction and
            // requestType in place.
            try {
                mContext.startActivity(starter)
            } catch (e: Exception) {
                e.printStackTrace()
                return
            }
            pendingAction = action
            requestType = type
        }

        /**
         * Kept in the companion and given the activity explicitly. The dismiss fires
         * onDismissDialog, which finishes the activity right after the permission screen is
         * requested.
         */
        private fun onDialogOkClicked(mActivity : FloatPermissionActivity, dialog: AlertDialog, view: View) {
            mActivity.requestOverlayPermission()
            dialog.dismiss()
        }

        /**
         * Runs for every close of the dialog, whether by OK, back or touch outside, since a cancel
         * also ends in a dismiss.
         */
        private fun onDismissDialog(mActivity: FloatPermissionActivity, di: DialogInterface?) {
            mActivity.finish()
        }
    }

    private fun showPermissionDialog(action: () -> Unit) {
        if (OverlayPermission.hasPermission(this)) {
            action()
        } else {
            val activity = this
            val inflate =
                LayoutInflater.from(this).inflate(R.layout.dialog_float_permission, null, false)
            val tvOk = inflate.findViewById<TextView>(R.id.tv_dialog_ok)
            // The style follows currentTheme, so applyTheme must run before this, as setWidget
            // ensures.
            val dialog = AlertDialog.Builder(this, if (currentTheme == Theme.LIGHT) {
                R.style.LightDialog
            } else {
                R.style.NightDialog
            }).setCancelable(true).create()
            tvOk.setOnClickListener { onDialogOkClicked(activity, dialog, it) }
            // Both branches style the same four views; only the colour and track resources differ.
            if (this.currentTheme == Theme.LIGHT) {
                inflate.findViewById<TextView>(R.id.tv_title)
                    .setTextColor(resources.getColor(R.color.app_title_color))
                inflate.findViewById<TextView>(R.id.tv_app_name)
                    .setTextColor(resources.getColor(R.color.app_title_color))
                inflate.findViewById<SwitchCompat>(R.id.sc_floating_window_value)
                    .setTrackResource(R.drawable.theme_white_switch_track_selector)
                inflate.findViewById<TextView>(R.id.tv_dialog_content)
                    .setTextColor(resources.getColor(R.color.app_sub_title_color))
            } else {
                inflate.findViewById<TextView>(R.id.tv_title)
                    .setTextColor(resources.getColor(R.color.black_theme_big_text))
                inflate.findViewById<TextView>(R.id.tv_app_name)
                    .setTextColor(resources.getColor(R.color.black_theme_big_text))
                inflate.findViewById<SwitchCompat>(R.id.sc_floating_window_value)
                    .setTrackResource(R.drawable.theme_black_switch_track_selector)
                inflate.findViewById<TextView>(R.id.tv_dialog_content)
                    .setTextColor(resources.getColor(R.color.black_theme_small_text))
            }
            dialog.setOnDismissListener { onDismissDialog(activity, it) }
            dialog.setView(inflate)
            dialog.show()
        }
    }

    /**
     * Shrinks the window to one pixel at the top-left corner, leaving the dialog as the only
     * visible UI.
     */
    private fun setTinyWindow() {
        window.setGravity(Gravity.START or Gravity.TOP)
        val params = window.attributes
        params.x = 0
        params.y = 0
        params.height = 1
        params.width = 1
        window.attributes = params
    }

    private fun applyTheme() {
        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        themeSetting = sp.getInt("theme", Theme.SYSTEM)
        // A stored SYSTEM value is resolved from the UI mode, where only MODE_NIGHT_YES gives
        // BLACK; any other stored value is used directly.
        currentTheme = when (themeSetting) {
            Theme.SYSTEM -> {
                val uiModeManager = getSystemService(UI_MODE_SERVICE) as UiModeManager
                if (uiModeManager.nightMode == UiModeManager.MODE_NIGHT_YES) {
                    Theme.BLACK
                } else {
                    Theme.LIGHT
                }
            }
            else -> {
                themeSetting
            }
        }

        // Every theme other than LIGHT switches AppCompat to night mode.
        if (currentTheme == Theme.LIGHT) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }
    }

    override fun setWidget() {
        super.setWidget()
        applyTheme()
        showPermissionDialog {
            // Only type 1 has a step here. For the default type 0, the granted-permission path
            // does nothing.
            when (requestType) {
                1 -> {
                    SettingDialogActivity.launch(applicationContext)
                    finish()
                }
            }
        }
    }

    override fun beforeSetContentView() {
        super.beforeSetContentView()
        // The one-pixel window and the no-limits flag are applied in this hook, ahead of the
        // content view.
        setTinyWindow()
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
    }

    private fun requestOverlayPermission() {
        OverlayPermission.requestPermission(this)
    }

    override fun onDestroy() {
        super.onDestroy()
    }


}
