/*
 * Sets the status bar icon colour through the window's insets controller. The light argument means
 * light icons, so it is inverted into isAppearanceLightStatusBars.
 */
package statusbar

import android.app.Activity
import androidx.core.view.WindowCompat

/** Status bar icons of the edit and settings screens: dark icons on a light bar, or light icons on a dark one. */
object StatusBarHelper {

    /**
     * Passes false, so isAppearanceLightStatusBars becomes true and the icons turn dark.
     */
    fun setLightMode(activity: Activity) = setLightIcons(activity, false)

    fun setDarkMode(activity: Activity) = setLightIcons(activity, true)

    private fun setLightIcons(activity: Activity, light: Boolean) {
        WindowCompat.getInsetsController(activity.window, activity.window.decorView).isAppearanceLightStatusBars = !light
    }
}
