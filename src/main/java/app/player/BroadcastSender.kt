/*
 * setPackage changes the caller's own intent before sending, so the package stays set on it
 * afterwards.
 */
package app.player

import android.content.Context
import android.content.Intent

/**
 * Sends an app-internal broadcast: the receivers are registered at run time and not exported, so
 * the intent is kept inside this package.
 */
object BroadcastSender {
    fun send(context: Context, intent: Intent) {
        context.sendBroadcast(intent.setPackage(context.packageName))
    }
}
