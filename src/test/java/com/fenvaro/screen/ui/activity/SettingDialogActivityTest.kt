/*
 * Drives the quick-settings dialog the way the floating menu opens it. Each `open()` starts the
 * overlay-permission activity, follows its forward to `SettingDialogActivity`, and returns the
 * host together with the dialog it shows. `tap()` clicks a row and checks that both close. The
 * test checks stored settings, the floating windows they show or hide, and the camera launch.
 * Settings persist between opens, so a later open must show the switches that earlier taps set.
 */
package com.fenvaro.screen.ui.activity

import android.app.Application
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import app.util2.SettingsManager
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.dialog.SettingDialog
import com.fenvaro.screen.ui.manager.FloatShotBallWindowManager
import com.fenvaro.screen.ui.service.ScreenRecorderService
import com.fenvaro.screen.ui.view.HandPaintBallManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

/** The floating quick-settings dialog: each switch changes its setting, shows or hides its window and closes. */
@RunWith(RobolectricTestRunner::class)
class SettingDialogActivityTest {
    /**
     * Read on every access, so it is always the application Robolectric prepared for the running
     * test.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Grants draw-over-apps before anything runs, since the flow passes through the overlay
        // check and the switches add floating windows.
        ShadowSettings.setCanDrawOverlays(true)
        // The recorder service listens for the dialog's broadcasts.
        Robolectric.buildService(ScreenRecorderService::class.java).create()
    }

    /** The floating menu's "more settings" goes through the overlay check to the dialog's host. */
    private fun open(): Pair<SettingDialogActivity, SettingDialog> {
        // Starting an activity only records the intent on the application's shadow; the test must
        // take it and build the activity itself.
        FloatPermissionActivity.start(app, 1)
        // Building the permission activity from that intent runs its check, which starts the next
        // activity.
        Robolectric.buildActivity(FloatPermissionActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val intent = shadowOf(app).nextStartedActivity
        // Fails right here if the check led anywhere other than the dialog host.
        assertEquals(SettingDialogActivity::class.java.name, intent.component!!.className)
        val host = Robolectric.buildActivity(SettingDialogActivity::class.java, intent).setup().get()
        // The host shows its dialog during setup, so the latest dialog is the one just opened; the
        // pair keeps host and dialog together for `tap()`.
        return host to ShadowDialog.getLatestDialog() as SettingDialog
    }

    /**
     * `row` is a view id inside the dialog; every tap closes the dialog, so callers open a fresh
     * one for each step.
     */
    private fun tap(pair: Pair<SettingDialogActivity, SettingDialog>, row: Int) {
        pair.second.findViewById<View>(row).performClick()
        // A plain idle would not run the delayed close; advancing the main looper 400 ms lets the
        // 300 ms timer fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // The dialog closes with its host 300 ms after a switch.
        assertFalse(pair.second.isShowing)
        // Only `isFinishing` is checked, because the test drives the host's lifecycle no further
        // than `finish()`.
        assertTrue(pair.first.isFinishing)
    }

    @Test
    fun switchesTurnTheBallsOnAndOffAndOpenTheCamera() {
        tap(open(), R.id.screen_shot_layout)
        assertTrue(SettingsManager.getShotBallEnabled())
        assertTrue(FloatShotBallWindowManager.isOverlayShowing())
        tap(open(), R.id.hand_paint_layout)
        assertTrue(SettingsManager.getHandPaintEnabled())
        assertTrue(HandPaintBallManager.isShowing())

        // A new dialog must read both switches from the stored settings rather than starting
        // unchecked.
        val again = open()
        assertTrue(again.second.findViewById<SwitchCompat>(R.id.sc_screen_shot).isChecked)
        assertTrue(again.second.findViewById<SwitchCompat>(R.id.sc_hand_paint_Value).isChecked)
        tap(again, R.id.screen_shot_layout)
        // The `||` fails the test if either the setting or the window is still on after the second
        // tap.
        assertFalse(SettingsManager.getShotBallEnabled() || FloatShotBallWindowManager.isOverlayShowing())
        tap(open(), R.id.hand_paint_layout)
        assertFalse(SettingsManager.getHandPaintEnabled() || HandPaintBallManager.isShowing())

        // The camera switch starts the floating camera's permission host.
        val camera = open()
        camera.second.findViewById<View>(R.id.layout_camera).performClick()
        // No looper advance is needed; the camera row's effect is seen only as the next started
        // activity.
        assertEquals(CameraXActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
