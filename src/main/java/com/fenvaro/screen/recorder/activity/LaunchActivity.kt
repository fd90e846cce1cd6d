/*
 * Launch screen that sets the night mode from a stored preference, lets the window extend into
 * display cutouts on newer Android versions, and supplies the base launch flow with its launch
 * type, duration, next activity and privacy policy page.
 */
package com.fenvaro.screen.recorder.activity

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDelegate
import com.fenvaro.screen.ui.activity.MainActivity
import net.fenvaro.android.xmlparser.PrivacyActivity
import net.fenvaro.android.xmlparser.activity.AbstractLaunchActivity

class LaunchActivity : AbstractLaunchActivity() {
    // Stored theme: 1 follows the system night mode, 2 is light, anything else is dark
    private fun applyTheme() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        var theme = sharedPreferences.getInt("theme", 1)
        if (theme == 1) {
            val uiModeManager =
                getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            if (uiModeManager.nightMode == UiModeManager.MODE_NIGHT_YES) {
                theme = 3
            } else {
                theme = 2
            }
        }
        if (theme == 2) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the default night mode is already set when the base
        // activity builds its views.
        applyTheme()
        super.onCreate(savedInstanceState)
        // The cutout mode field exists only from API 28. The edited attributes are assigned back
        // to the window so the change takes effect.
        if (Build.VERSION.SDK_INT >= 28){
            val attributes: WindowManager.LayoutParams = this.window.attributes
            attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = attributes
        }
    }

    override fun getLaunchType(): Int {
        return 2
    }

    override fun initConfig() {
        super.initConfig()
        // Assigned after the base call, so this value replaces any launchDuration the base
        // initConfig set.
        launchDuration = 3500L
    }

    override fun getMainActivityClass(): Class<out Activity> {
        return MainActivity::class.java
    }

    override fun showPrivacyPolicy() {
        PrivacyActivity.start(this, "https://app.example/privacy")
    }
}
