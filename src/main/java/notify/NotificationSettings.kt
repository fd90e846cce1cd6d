/*
 * A single launcher that names the package in EXTRA_APP_PACKAGE so the settings screen knows which
 * app to show.
 */
package notify

import android.app.Activity
import android.content.Intent
import android.provider.Settings

/** Opens the system screen with this app's notification settings. */
object NotificationSettings {
    fun open(activity: Activity) {
        activity.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
        )
    }
}
