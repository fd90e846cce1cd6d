/*
 * Sets the status bar colour and its icon contrast through the window's insets controller;
 * setStyle does both in one call.
 */
package statusbar

import android.app.Activity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat

/**
 * Status-bar icon colour: dark icons on the light theme, light icons on the dark theme.
 */
object StatusBarUtils {

    /**
     * True asks for dark icons, drawn for a light bar.
     */
    fun setLightStatusBar(activity: Activity) {
        WindowCompat.getInsetsController(activity.window, activity.window.decorView)
            .isAppearanceLightStatusBars = true
    }

    fun setDarkStatusBar(activity: Activity) {
        WindowCompat.getInsetsController(activity.window, activity.window.decorView)
            .isAppearanceLightStatusBars = false
    }

    /** The status bar in [colorRes], with dark icons on a light theme. */
    fun setStyle(activity: Activity, light: Boolean, colorRes: Int) {
        // colorRes must be a colour resource. The bar colour is set first, then the icons are
        // matched to the light flag.
        activity.window.statusBarColor = ContextCompat.getColor(activity, colorRes)
        if (light) setLightStatusBar(activity) else setDarkStatusBar(activity)
    }
}
