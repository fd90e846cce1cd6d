package statusbar

import android.app.Activity
import androidx.core.view.WindowCompat

/**
 * Status-bar icon colour: dark icons on the light theme, light icons on the dark theme.
 */
object StatusBarUtils {

    fun setLightStatusBar(activity: Activity) {
        WindowCompat.getInsetsController(activity.window, activity.window.decorView)
            .isAppearanceLightStatusBars = true
    }

    fun setDarkStatusBar(activity: Activity) {
        WindowCompat.getInsetsController(activity.window, activity.window.decorView)
            .isAppearanceLightStatusBars = false
    }
}
