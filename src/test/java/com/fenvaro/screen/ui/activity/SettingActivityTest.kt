/*
 * Opens SettingActivity the way a user does, from MainActivity's settings icon, and drives each
 * row: list pickers, switch rows, theme and save-location dialogs, the camera row, link rows, the
 * update check and the overlay permission path. Persistence is checked twice, by reloading
 * SettingsManager, PlayerSettings or the default shared preferences, and by recreating the
 * activity through its controller and reading the rows back. Floating windows, the camera provider
 * and the promotion server live beyond one activity, so tests that start them close them before
 * returning.
 */
package com.fenvaro.screen.ui.activity

import android.Manifest
import device.startRecorderService
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.camera.lifecycle.ProcessCameraProvider
import app.player.PlayerSettings
import app.util2.SettingsManager
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.manager.FloatShotBallWindowManager
import com.fenvaro.screen.ui.manager.FloatWindowManager
import com.fenvaro.screen.ui.view.CameraFloatManager
import com.fenvaro.screen.ui.view.HandPaintBallManager
import com.fenvaro.screen.ui.view.addFrontCamera
import net.fenvaro.android.xmlparser.PrivacyActivity
import net.fenvaro.android.xmlparser.feedback.FeedbackActivity
import net.fenvaro.android.xmlparser.widget.dialog.BottomRateDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowStatFs
import server.PromotionServer
import java.time.Duration

/** The settings screen opened from home: each row as the user taps it, stored and shown again. */
@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Overlay drawing and audio recording are allowed by default; the overlay test turns the
        // former off itself.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    private fun idle(until: () -> Boolean = { true }) {
        // Each round advances the main looper clock by 200 ms, then checks until(); with 50 rounds
        // that is at most 10 s of looper time. With the default condition it returns after one
        // round.
        repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); if (until()) return; Thread.sleep(20) }
    }

    /** Home binds the recorder service and its settings icon opens the screen. */
    private fun openFromHome(): ActivityController<SettingActivity> {
        startRecorderService()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        home.findViewById<View>(R.id.ivSetting).performClick()
        // Home may start other activities as it opens, so the queue is read until the
        // SettingActivity intent; first throws if none was started.
        val intent = generateSequence { shadowOf(app).nextStartedActivity }
            .first { it.component?.className == SettingActivity::class.java.name }
        // The controller is returned, not the activity, so tests can recreate the screen.
        return Robolectric.buildActivity(SettingActivity::class.java, intent).setup()
    }

    private fun SettingActivity.tap(id: Int) { findViewById<View>(id).performClick(); idle() }
    private fun SettingActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Switch rows are read through their SwitchCompat's checked state.
     */
    private fun SettingActivity.on(id: Int) = findViewById<SwitchCompat>(id).isChecked
    /**
     * Presses a view in the newest dialog without draining the looper; tap on a row does the
     * draining.
     */
    private fun dialogTap(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()

    /**
     * Opens the row's single-choice dialog, clicks the item at index and confirms with the
     * positive button.
     */
    private fun SettingActivity.pick(row: Int, index: Int) {
        tap(row)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(dialog).clickOnItem(index)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun videoRowsStoreTheChoiceAndShowItAgain() {
        val screen = openFromHome()
        // Item 1 of the resolution row, 3 of bitrate, 1 of frame rate and 1 of orientation give
        // the values asserted next.
        screen.get().run { pick(R.id.rl2, 1); pick(R.id.rl3, 3); pick(R.id.rl4, 1); pick(R.id.rl5, 1) }
        // init runs again so the assertions read back what the screen stored.
        SettingsManager.init(app)
        assertEquals("720×1280", SettingsManager.getVideoResolution())
        assertEquals(8000, SettingsManager.getVideoBitrate())
        assertEquals(30, SettingsManager.getVideoFrameRate())
        assertTrue(SettingsManager.isLandscape())
        val again = screen.recreate().get()
        // The recreated screen shows the same four choices; orientation appears as the hi string.
        assertEquals(listOf("720×1280", "8000", "30 FPS", again.getString(R.string.hi)),
            listOf(R.id.tvResolutionValue, R.id.tvBitrateValue, R.id.tvFPSValue, R.id.tvScreenOrientationValue).map { again.text(it) })
    }

    @Test
    fun switchRowsStoreTheirStateAndShowOrHideTheFloatingTools() {
        // Stored defaults: countdown on, shake off, screenshot tip on, its sound off, record ball on.
        val screen = openFromHome()
        screen.get().run {
            // Each tap flips one switch from the defaults listed above: countdown off, shake on,
            // screenshot tip off, tip sound on.
            tap(R.id.rl7); tap(R.id.rl8); tap(R.id.rl_shot_tip); tap(R.id.rl_shot_tip_sound)
            // Then the record ball off, the screenshot ball on and the hand-paint ball on.
            tap(R.id.floating_window_layout); tap(R.id.rl_shot_ball); tap(R.id.rl_hand_paint)
            tap(R.id.rl6)
            // rl6 opens the audio mode dialog; choosing internal audio stores mode 2.
            dialogTap(R.id.mode_ll_internal_audio); dialogTap(R.id.dialog_audio_record_mode_tv_ok)
            assertEquals(getString(R.string.internal_audio), text(R.id.tv_Recording_AudioValue))
        }
        // Turning shake on announces it with the "setting_action_shake_change" broadcast.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "setting_action_shake_change" })
        assertTrue(FloatShotBallWindowManager.isOverlayShowing())
        assertTrue(HandPaintBallManager.isShowing())

        SettingsManager.init(app)
        PlayerSettings.loadSettings(app)
        // Reloaded from storage, the four player switches and the three ball switches match the
        // taps.
        assertEquals(listOf(false, true, false, true), listOf(PlayerSettings.startCountDown,
            PlayerSettings.shakeEnabled, PlayerSettings.shotTipEnabled, PlayerSettings.shotSoundEnabled))
        assertEquals(listOf(false, true, true), listOf(SettingsManager.isFloatWindowEnabled(),
            SettingsManager.getShotBallEnabled(), SettingsManager.getHandPaintEnabled()))
        assertEquals(2, SettingsManager.getAudioRecordMode())

        val again = screen.recreate().get()
        // The recreated screen shows the same seven states, in the order of the ids listed.
        assertEquals(listOf(false, true, false, true, false, true, true),
            listOf(R.id.scMinusValue, R.id.tvShakeValue, R.id.tv_shot_tip_value, R.id.tv_shot_tip_sound_value,
                R.id.tv_floating_window_value, R.id.tv_shot_ball_value, R.id.tv_hand_paint_value).map { again.on(it) })
        assertEquals(again.getString(R.string.internal_audio), again.text(R.id.tv_Recording_AudioValue))

        // Tapping the ball rows again shows the record ball and closes the other two.
        again.tap(R.id.floating_window_layout)
        again.tap(R.id.rl_shot_ball)
        again.tap(R.id.rl_hand_paint)
        // The three taps flip each ball row back, so only the record ball is left on.
        assertEquals(true, FloatWindowManager.observeShown().value)
        assertFalse(FloatShotBallWindowManager.isOverlayShowing())
        assertFalse(HandPaintBallManager.isShowing())
        assertFalse(SettingsManager.getShotBallEnabled() || SettingsManager.getHandPaintEnabled())
        // The record ball is hidden at the end because its state outlives this activity.
        FloatWindowManager.hideFloatWindow()
        idle()
    }

    @Test
    fun themeAndSdCardChoicesAreStoredAndShown() {
        // A mounted SD card beside the internal storage, 16 GB of 64 GB free.
        ShadowEnvironment.addExternalDir("emulated0")
        ShadowEnvironment.addExternalDir("sdcard1")
        // externalMediaDirs[1] is the second added dir, which the screen treats as the SD card.
        val sd = app.externalMediaDirs[1]
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 32 * 262144, 8 * 262144, 8 * 262144)
        // The SD card's 16 × 262144 available blocks are what the save-path row later shows as
        // "16.0 GB".
        ShadowStatFs.registerStats(sd, 64 * 262144, 16 * 262144, 16 * 262144)
        val screen = openFromHome()
        screen.get().run {
            tap(R.id.layout_theme)
            dialogTap(R.id.mode_ll_light); dialogTap(R.id.dialog_theme_mode_tv_ok)
            tap(R.id.rl10)
            dialogTap(R.id.iv_refresh)
            dialogTap(R.id.rb_sd_card); dialogTap(R.id.dialog_choose_location_tv_ok)
            // Choosing the SD card shows a warning that must also be confirmed before the choice
            // is stored.
            dialogTap(R.id.dialog_selected_sd_card_warning_tv_ok)
            assertEquals(getString(R.string.a6v), text(R.id.tvSavePathDes))
        }
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // Light theme is stored as 2 under "theme"; with the getInt default 1, an unwritten key
        // would fail this check.
        assertEquals(2, prefs.getInt("theme", 1))
        assertTrue(prefs.getBoolean("is_used_sd_card", false))
        val again = screen.recreate().get()
        assertEquals(again.getString(R.string.theme_light), again.text(R.id.tv_theme_selected))
        assertEquals(again.getString(R.string.a6v), again.text(R.id.tvSavePathDes))
        // The bq text is filled with the SD card's free space, not the internal storage's 8 ×
        // 262144 blocks.
        assertEquals(again.getString(R.string.bq, "16.0 GB"), again.text(R.id.tvSavePathValue))
    }

    @Test
    fun cameraRowAsksForTheCameraThenOpensAndClosesTheFloatingCamera() {
        addFrontCamera(app)
        val screen = openFromHome().get()
        screen.tap(R.id.rl_streaming)
        val asked = shadowOf(screen).lastRequestedPermission
        // The camera row asks for CAMERA with request code 103 before opening anything.
        assertEquals(103, asked.requestCode)
        assertTrue(Manifest.permission.CAMERA in asked.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // After CAMERA is granted, the result is handed to the screen directly with the same code.
        screen.onRequestPermissionsResult(103, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle { CameraFloatManager.isShowing() }
        assertTrue(CameraFloatManager.isShowing())
        // tv_streaming_value's switch follows the floating camera.
        assertTrue(screen.on(R.id.tv_streaming_value))
        screen.tap(R.id.rl_streaming)
        idle { !CameraFloatManager.isShowing() }
        assertFalse(CameraFloatManager.isShowing())
        // Shuts down the CameraX provider so its camera use does not carry into the next test.
        ProcessCameraProvider.getInstance(app).get().shutdownAsync().get()
    }

    @Test
    fun otherRowsOpenTheGuideFeedbackRatingAndPrivacy() {
        val screen = openFromHome().get()
        // No ad fills the banner (the ads stand-in reports no fill).
        idle()
        assertEquals(0, screen.findViewById<LinearLayout>(R.id.adLayout).childCount)
        screen.tap(R.id.setting_rl_click_effect)
        assertEquals(ClickEffectGuideActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        screen.tap(R.id.layout_feedback)
        assertEquals(FeedbackActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        screen.tap(R.id.rl12)
        assertEquals(PrivacyActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        screen.tap(R.id.cl_rate_for_us)
        // The rate row shows a BottomRateDialog fragment instead of starting an activity.
        assertNotNull(screen.supportFragmentManager.findFragmentByTag(BottomRateDialog.TAG))
    }

    @Test
    fun checkForUpdatesOffersOnlyANewerVersionOnItsStorePage() {
        // A local PromotionServer serves the update list; its url is stored under
        // "promotion_server" with commit, so it is written before home reads it.
        val server = PromotionServer().apply { start() }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("promotion_server", server.url).commit()
        // Home's resume finds the app's own version (1): nothing shows. The row finds 2 and offers it.
        server.put("/updatelistV2/ScreenRecorder1.json", """{"versionCode":1}""", 1_700_000_000_000)
        val screen = openFromHome().get()
        server.put("/updatelistV2/ScreenRecorder1.json", """{"versionCode":2,"versionName":"1.1"}""", 1_700_000_100_000)
        screen.tap(R.id.rl11)
        // The dialog appears only after the row's request returns, so the wait polls the shown
        // dialogs.
        idle { ShadowDialog.getShownDialogs().any { it is AlertDialog } }
        // single() fails if home's resume check had shown a dialog too.
        val offer = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().single()
        assertEquals("Version 1.1 is available", shadowOf(offer).title)
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("market://details?id=${app.packageName}", shadowOf(screen).nextStartedActivity.dataString)
        server.stop()
    }

    @Test
    fun withoutTheOverlayTheBallsStayOffUntilItIsAllowed() {
        // Overlay drawing is refused, so the screen shows rl1 and keeps the balls from turning on.
        ShadowSettings.setCanDrawOverlays(false)
        val screen = openFromHome().get()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.rl1).visibility)
        screen.tap(R.id.rl_shot_ball)
        assertFalse(screen.on(R.id.tv_shot_ball_value))
        assertFalse(FloatShotBallWindowManager.isOverlayShowing())
        // The explanation dialog's OK opens the system overlay screen; allowed there, the user comes back.
        dialogTap(R.id.tv_dialog_ok)
        val request = shadowOf(screen).nextStartedActivityForResult
        // OK starts the system ACTION_MANAGE_OVERLAY_PERMISSION screen for a result.
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.action)
        ShadowSettings.setCanDrawOverlays(true)
        // The result code is RESULT_CANCELED, yet the balls come on, so the screen checks the
        // overlay permission again instead of reading the code.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        idle()
        // With the permission, rl1 hides and the record-ball row shows, with the record ball on
        // screen.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.rl1).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.floating_window_layout).visibility)
        assertEquals(true, FloatWindowManager.observeShown().value)
        // The screenshot ball asked for before is on now.
        assertTrue(screen.on(R.id.tv_shot_ball_value))
        assertTrue(FloatShotBallWindowManager.isOverlayShowing())
        // The balls' states are process-wide: leave them off for the next test.
        FloatShotBallWindowManager.dismissOverlay()
        FloatWindowManager.hideFloatWindow()
        idle()
    }
}
