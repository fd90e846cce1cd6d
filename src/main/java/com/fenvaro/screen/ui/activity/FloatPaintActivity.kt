/*
 * Runs as a near-invisible 1×1 window that makes sure the overlay permission is granted before it
 * either shows the floating ball or opens the paint canvas. A caller uses start, which launches
 * the activity and stores the action and request type in companion fields. Later, setWidget
 * resolves the theme, and showPermissionDialog runs the chosen step at once if the permission is
 * already held. Otherwise a themed dialog sends the user to the permission screen and parks the
 * step in permissionStep. On return, onResume runs the step only if the permission was granted and
 * finishes the activity otherwise.
 */
package com.fenvaro.screen.ui.activity

import android.app.AlertDialog
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.base.BaseActivity
import com.fenvaro.screen.ui.view.HandPaintBallManager
import com.fenvaro.screen.ui.view.HandPaintCanvas
import permission.OverlayPermission

class FloatPaintActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.activity_request_screen_recorder_permission
    private var themeSetting = Theme.SYSTEM
    private var currentTheme = Theme.LIGHT
    /**
     * Step held while the user is away on the permission screen. Null means nothing is waiting, so
     * the onResume that follows the first launch does nothing.
     */
    private var permissionStep: (() -> Unit)? = null

    companion object {
        /**
         * Companion fields are shared by every instance, so a later start call overwrites values
         * that an earlier launch has not read yet.
         */
        private var pendingAction: (() -> Unit)? = null
        private var requestType = 0

        /**
         * @param type 1 shows the floating ball once the overlay permission is granted,
         * any other value runs [action] and opens the paint canvas
         */
        fun start(mContext: Context, type: Int = 0, action: (() -> Unit)? = null) {
            val starter = Intent(mContext, FloatPaintActivity::class.java)
            // NEW_TASK lets callers pass a non-activity context such as the application context.
            starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            mContext.startActivity(starter)
            // The fields are set after startActivity returns; the new activity reads them in
            // setWidget, which runs later in its own lifecycle.
            pendingAction = action
            requestType = type
        }
    }

    private fun showPermissionDialog(action: () -> Unit) {
        if (OverlayPermission.hasPermission(this)) {
            action()
        } else {
            val inflate =
                LayoutInflater.from(this).inflate(R.layout.dialog_float_permission, null, false)
            val tvOk = inflate.findViewById<TextView>(R.id.tv_dialog_ok)
            // The dialog style follows currentTheme, so applyTheme must run first, as setWidget
            // ensures.
            val dialog = AlertDialog.Builder(this, if (currentTheme == Theme.LIGHT) {
                R.style.LightDialog
            } else {
                R.style.NightDialog
            }).setCancelable(true).create()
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
            // The activity stays open behind the settings screen; the pending step runs in
            // onResume once the user returns with the permission granted.
            tvOk.setOnClickListener {
                permissionStep = action
                requestOverlayPermission()
                dialog.dismiss()
            }
            // Only a cancel (back or touch outside) finishes here. The dismiss() in the OK
            // listener does not fire a cancel listener, so the activity survives while the user is
            // in settings.
            dialog.setOnCancelListener { finish() }
            dialog.setView(inflate)
            dialog.show()
        }
    }

    private fun stopFloatWindow() {
        HandPaintBallManager.getOrCreateInstance().showBall(applicationContext)
        finish()
    }

    private fun closeHandPaint() {
        // The caller's action runs before the canvas opens.
        pendingAction?.invoke()
        HandPaintCanvas.getOrCreate().open(applicationContext)
        finish()
    }

    /**
     * Shrinks the window to one pixel at the top-left corner, so the activity covers almost
     * nothing while it hosts the dialog.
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

        // A stored SYSTEM value is resolved from the current UI mode, and any other stored value
        // is used as the theme directly. Only MODE_NIGHT_YES maps to BLACK, so AUTO or CUSTOM
        // night modes count as LIGHT.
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

    private fun requestOverlayPermission() {
        OverlayPermission.requestPermission(this)
    }

    override fun setWidget() {
        super.setWidget()
        applyTheme()
        // requestType 1 shows the floating ball. The default 0, or any other value, runs the
        // pending action and opens the canvas.
        showPermissionDialog {
            when (requestType) {
                1 -> {
                    stopFloatWindow()
                }
                else -> {
                    closeHandPaint()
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

    override fun onResume() {
        super.onResume()
        // Clearing the step before it runs keeps a later resume from running it twice. Without the
        // permission the activity just finishes.
        val step = permissionStep ?: return
        permissionStep = null
        if (OverlayPermission.hasPermission(this)) step() else finish()
    }

    override fun onDestroy() {
        super.onDestroy()
    }


}
