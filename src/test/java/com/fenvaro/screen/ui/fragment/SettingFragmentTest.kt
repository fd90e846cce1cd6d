/*
 * Hosts `SettingFragment` in a real `MainActivity` and drives its rows through the view binding.
 * It checks that the shake switch flips `PlayerSettings` and broadcasts the change, and that the
 * end-time list stores a mode. It also checks that rows start the recycle bin and watermark
 * screens, that the streaming switch follows the camera window it opens, and that a
 * "change_setting" broadcast redraws the page. The settings objects are static, so `setUp` reloads
 * them from the application before every test.
 */
package com.fenvaro.screen.ui.fragment

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import androidx.camera.lifecycle.ProcessCameraProvider
import app.player.BroadcastSender
import app.player.PlayerSettings
import app.util2.SettingsManager
import com.fenvaro.screen.ui.activity.MainActivity
import com.fenvaro.screen.ui.activity.RecycleBinActivity
import com.fenvaro.screen.ui.activity.WatermarkActivity
import com.fenvaro.screen.ui.view.MyCameraXView
import com.fenvaro.screen.ui.view.addFrontCamera
import device.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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
import settings.SizeSettings

/**
 * The settings page of another version, hosted in MainActivity (the fragment takes its theme and
 * preferences from there): its rows store settings and open screens (the watermark page opens).
 */
@RunWith(RobolectricTestRunner::class)
class SettingFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        SettingsManager.init(app)
        PlayerSettings.loadSettings(app)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun openSettings(): SettingFragment {
        val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = SettingFragment.newInstance()
        // `commitNow` attaches the fragment synchronously, so its binding is ready when this
        // returns.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // Drains every activity `MainActivity` started during setup, so later
        // `nextStartedActivity` calls see only what the rows start.
        while (shadowOf(app).nextStartedActivity != null) Unit
        return fragment
    }

    @Test
    fun rowsStoreSettingsAndOpenTheRecycleBin() {
        val fragment = openSettings()

        // The value is read before the click, so the checks hold whatever was stored.
        val shake = PlayerSettings.shakeEnabled
        fragment.binding.rl8.performClick()
        assertNotEquals(shake, PlayerSettings.shakeEnabled)
        assertEquals(!shake, fragment.binding.shakeSwitch.isChecked)
        // The click must also send the shake-change broadcast, not only store the value.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "setting_action_shake_change" })

        fragment.binding.llEndTimeRecording.performClick()
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        // Selects the third item (position 2) of the end-time list, which must store end-time mode
        // 10.
        dialog.listView.performItemClick(null, 2, 2L)
        // Idling runs what the item click posted before the stored mode is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(10, SizeSettings.endTimeMode)

        fragment.binding.layoutRecycle.performClick()
        assertEquals(RecycleBinActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        fragment.binding.llWatermark.performClick()
        val watermark = shadowOf(app).nextStartedActivity
        assertEquals(WatermarkActivity::class.java.name, watermark.component?.className)
        // Builds the watermark activity from the captured intent to show it starts with what the
        // row passed.
        Robolectric.buildActivity(WatermarkActivity::class.java, watermark).setup()

        // A change made elsewhere (the quick settings send "change_setting") redraws the page.
        PlayerSettings.setShakeEnabled(shake)
        // Sent after the value is set back behind the page's back, so the switch can only match if
        // the page redraws on the broadcast.
        BroadcastSender.send(app, Intent("change_setting"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(shake, fragment.binding.shakeSwitch.isChecked)
    }

    @Test
    fun streamingSwitchFollowsTheCameraWindowItOpens() {
        // A front camera and encoders must exist before the page opens for the camera window to
        // bind.
        addFrontCamera(app)
        device.installEncoders()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val fragment = openSettings()
        // Runs twice, so the second tap proves the switch and the window recover after a close.
        repeat(2) {
            // One tap opens the window each time; closing it from the window turns the switch off.
            fragment.binding.rlStreaming.performClick()
            // The camera starts asynchronously, so the test polls for it instead of idling once.
            waitFor(20) { MyCameraXView.isCameraActive }
            assertTrue(fragment.binding.streamingSwitch.isChecked)
            MyCameraXView.obtainInstance().binding.closeButton.performClick()
            waitFor(20) { !fragment.binding.streamingSwitch.isChecked }
        }
        // Shuts the camera provider down so its work does not carry into later tests.
        ProcessCameraProvider.getInstance(app).get().shutdownAsync().get()
    }

    @Test
    fun aSettingChangeAfterThePageClosesIsIgnored() {
        val fragment = openSettings()
        // The fragment is removed while the activity stays, so the broadcast below arrives after
        // the page is gone.
        fragment.requireActivity().supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        BroadcastSender.send(app, Intent("change_setting"))
        // There is no assertion: the test passes as long as delivering the broadcast to the
        // removed page throws nothing.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
