/*
 * Colours an activity's status and navigation bars, sets whether their icons are dark or light,
 * optionally lays the content edge to edge, and resolves theme colour attributes.
 */
package utils

import android.app.Activity
import android.content.Context
import android.util.TypedValue
import androidx.core.view.WindowCompat

/** Bar colours of the cast screens; a dark bar gets light icons. */
object StatusBarHelper {
    /**
     * statusBarColor and navigationBarColor are deprecated Window setters, hence the suppression.
     */
    @Suppress("DEPRECATION")
    fun setSystemBarColors(activity: Activity, darkStatus: Boolean, statusColor: Int, darkNavigation: Boolean, navigationColor: Int) {
        val window = activity.window
        window.statusBarColor = statusColor
        window.navigationBarColor = navigationColor
        WindowCompat.getInsetsController(window, window.decorView).run {
            isAppearanceLightStatusBars = !darkStatus
            isAppearanceLightNavigationBars = !darkNavigation
        }
    }

    /** As setSystemBarColors; edgeToEdge lays the content behind the bars. */
    fun applyBarColors(activity: Activity, darkStatus: Boolean, statusColor: Int, darkNavigation: Boolean, navigationColor: Int, edgeToEdge: Boolean) {
        setSystemBarColors(activity, darkStatus, statusColor, darkNavigation, navigationColor)
        // Passing false lets the content draw under the bars; the layout must then handle the
        // insets itself.
        WindowCompat.setDecorFitsSystemWindows(activity.window, !edgeToEdge)
    }

    fun getAttrColor(context: Context, attr: Int): Int {
        val value = TypedValue()
        // resolveRefs true follows a reference attribute to its final colour; an attribute the
        // theme lacks leaves data at 0.
        context.theme.resolveAttribute(attr, value, true)
        return value.data
    }
}
