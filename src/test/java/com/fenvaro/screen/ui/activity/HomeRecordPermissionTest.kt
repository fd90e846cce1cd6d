/*
 * Checks the record button when the microphone is on but RECORD_AUDIO is not granted. Cancelling
 * the permission dialog switches audio off, and the next click goes on without asking. Unlike
 * HomeDevice.setUp, this setup allows overlays and registers no MediaStore provider.
 */
package com.fenvaro.screen.ui.activity

import android.Manifest
import android.os.Looper
import android.view.View
import app.player.PlayerSettings
import app.util2.SettingsManager
import com.fenvaro.screen.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings

/** Home's record button through the pieces MainActivityDealRecord1 and MainActivityDealRecord2. */
@RunWith(RobolectricTestRunner::class)
class HomeRecordPermissionTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        SettingsManager.init(app)
        PlayerSettings.loadSettings(app)
        // With overlays allowed, the first click goes straight to the microphone check.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test
    fun recordWithoutMicrophoneAsksAndCancellingRecordsWithoutSound() {
        SettingsManager.setAudioRecordMode(1)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<View>(R.id.ivRecord).performClick()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.tv_cancel).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Cancelling stores audio mode 0, which means recording without sound.
        assertEquals(0, SettingsManager.getAudioRecordMode())

        home.findViewById<View>(R.id.ivRecord).performClick()
        // Only a broadcast with this action is checked. No dialog is looked for on the second
        // click.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "notify_screen_record_permission" })
    }
}
