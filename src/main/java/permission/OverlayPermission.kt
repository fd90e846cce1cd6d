/*
 * Checks the overlay permission and opens the system screen that grants it; the answer comes back
 * through the activity's onActivityResult.
 */
package permission

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** The "display over other apps" permission that the floating windows need. */
object OverlayPermission {
    fun hasPermission(context: Context): Boolean = Settings.canDrawOverlays(context)

    /**
     * The package: uri opens this app's own settings entry.
     */
    fun requestPermission(activity: Activity) {
        // Request code 1: the screens that ask resume their pending action when the settings screen returns.
        activity.startActivityForResult(
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.packageName)), 1
        )
    }
}
