/*
 * Launches CameraDialogActivity with an explicit Intent, and its settings dialog shows at once.
 * Tapping the circle shape and then the warm filter sends one broadcast each, which the shadow
 * application records in order. Only the first broadcast's package is checked. dismissDialog on
 * its own both hides the dialog and finishes the host.
 */
package com.fenvaro.screen.ui.activity

import android.content.Intent
import android.widget.TextView
import com.fenvaro.screen.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The camera settings host: its dialog sends the chosen shape and filter, and closing it ends the host. */
@RunWith(RobolectricTestRunner::class)
class CameraDialogActivityTest {

    @Test
    fun dialogSendsTheChosenSettingsAndClosingItFinishesTheHost() {
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(
            CameraDialogActivity::class.java, Intent(app, CameraDialogActivity::class.java)
        ).setup()
        assertTrue(CameraDialogActivity.isDialogShowing())
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<TextView>(R.id.tv_camera_circle).performClick()
        dialog.findViewById<TextView>(R.id.tv_camera_warm).performClick()
        val sent = shadowOf(app).broadcastIntents.map { it.action }
        assertEquals(listOf("camera_setting_circle", "camera_setting_warm"), sent)
        // Setting the package on the broadcast limits delivery to receivers in this app.
        assertEquals(app.packageName, shadowOf(app).broadcastIntents[0].`package`)

        CameraDialogActivity.dismissDialog()
        // The dialog's state and the host's finishing are checked only after the main looper has
        // run the dismissal.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(CameraDialogActivity.isDialogShowing())
        assertTrue(controller.get().isFinishing)
    }
}
