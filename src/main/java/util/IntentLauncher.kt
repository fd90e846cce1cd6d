/*
 * Wraps startActivity for a bare action intent, so a missing handler ends in a toast instead of an
 * uncaught exception.
 */
package util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.widget.Toast

object IntentLauncher {
    /** Opens the screen of the action; a device without one shows a toast. */
    fun launch(activity: Activity, action: String) {
        try {
            activity.startActivity(Intent(action))
        } catch (e: ActivityNotFoundException) {
            // The toast text is the exception's own message.
            Toast.makeText(activity, e.message, Toast.LENGTH_SHORT).show()
        }
    }
}
