/*
 * Posts the idle recording notification through RecordStateSender, then inflates its remote
 * content view into a FrameLayout. It checks the record label, and that clicking each button sends
 * the expected broadcast action. Robolectric's shadows give access to the posted notification and
 * to the list of sent broadcasts.
 */
package common

import android.app.NotificationManager
import android.widget.FrameLayout
import android.widget.TextView
import com.fenvaro.screen.ui.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The recording notification: its record button starts the capture request while idle. */
@RunWith(RobolectricTestRunner::class)
class RecordStateSenderTest {
    @Test
    fun idleNotificationAsksToRecordAndOffersTheTools() {
        val app = RuntimeEnvironment.getApplication()
        RecordStateSender.sendState(app)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(RecordStateSender.NOTIFICATION_ID)
        val view = notification.contentView.apply(app, FrameLayout(app))
        assertEquals("Record", view.findViewById<TextView>(R.id.tvRecord).text.toString())
        // Each pair holds a view id and the broadcast action its click must send. Each check runs
        // right after its click, so the last broadcast always belongs to that click.
        for ((id, action) in listOf(R.id.rlRecord to "notify_screen_record_permission", R.id.rlExit to "notify_exit")) {
            view.findViewById<android.view.View>(id).performClick()
            assertEquals(action, shadowOf(app).broadcastIntents.last().action)
        }
    }
}
