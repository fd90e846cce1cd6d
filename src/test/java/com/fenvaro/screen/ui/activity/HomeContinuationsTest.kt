/*
 * Covers what happens after a system prompt or screen returns, on the home screen and the
 * trampoline activities. Every test starts from HomeDevice.setUp and adds rows through
 * HomeDevice.add. PromptingMediaStore.guarded holds uris the store refuses to change. For those,
 * the screen opens a system prompt under a request code, and clearing guarded before
 * callOnActivityResult lets the retried action succeed. Robolectric only records started
 * activities, so start() picks up the intent and each test builds the activity from it. idle
 * drains the main looper between steps.
 */
package com.fenvaro.screen.ui.activity

import android.Manifest
import device.startRecorderService
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.PopupMenu
import app.player.PlayerSettings
import com.fenvaro.screen.library.recorder.RecorderManager
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.activity.HomeDevice.app
import device.waitFor
import com.fenvaro.screen.ui.dialog.SaveDialog
import com.fenvaro.screen.ui.dialog.ShakeDialog
import com.fenvaro.screen.ui.dialog.ShotImageDialog
import com.fenvaro.screen.ui.fragment.RecordPictureFragment
import com.fenvaro.screen.ui.fragment.RecordVideoFragment
import com.fenvaro.screen.ui.service.ScreenRecorderService
import com.fenvaro.screen.ui.view.HandPaintCanvas
import device.ShadowProjection
import device.ShadowProjectionManager
import device.installEncoders
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowSettings

/** What goes on after a system screen or prompt: the home's continuations, the after-screenshot and shake dialogs, the trampolines. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowProjectionManager::class, ShadowProjection::class])
class HomeContinuationsTest {
    @Before
    fun setUp() = HomeDevice.setUp()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * nextStartedActivity removes each intent it returns, so intents of other classes seen while
     * polling are dropped. The first intent of the expected class is kept and returned.
     */
    private fun start(expected: Class<out Activity>): Intent {
        var intent: Intent? = null
        waitFor { intent != null || shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == expected.name }?.also { intent = it } != null }
        return intent!!
    }

    @Test
    fun renameAndDeleteOfAnotherAppsRecordingGoOnOnceTheUserAllowsIt() {
        // true adds a video row, as the .mp4 name matches; false adds an image, as in the mount
        // test. The row's uri is returned.
        val uri = HomeDevice.add(true, "clip.mp4")
        PromptingMediaStore.guarded += uri
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Opens the overflow of row 0 in fragment "f0", fires the chosen item through the shadow's
        // listener, then idles.
        val menu = { item: Int ->
            HomeDevice.row(home, "f0", 0).findViewById<View>(R.id.ivMore).performClick()
            val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
            idle()
        }
        // Returns null once the row is gone, which the delete check below relies on.
        val name = { app.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)!!.use { if (it.moveToFirst()) it.getString(0) else null } }
        // Rename: the store refuses, the system prompt opens (1002); once allowed the rename goes on.
        menu(R.id.rename)
        val rename = ShadowDialog.getLatestDialog()
        rename.findViewById<EditText>(R.id.et_input).setText("holiday")
        rename.findViewById<View>(R.id.tv_ok).performClick()
        idle()
        assertEquals(1002, shadowOf(home).lastIntentSenderRequest.requestCode)
        // While the prompt is unanswered, the row keeps its old name.
        assertEquals("clip.mp4", name())
        // guarded is cleared before the result arrives, so the retried rename is accepted.
        PromptingMediaStore.guarded.clear()
        shadowOf(home).callOnActivityResult(1002, Activity.RESULT_OK, null)
        assertEquals("holiday", name())

        // Delete: the same, through the prompt's 1001.
        PromptingMediaStore.guarded += uri
        menu(R.id.delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(1001, shadowOf(home).lastIntentSenderRequest.requestCode)
        PromptingMediaStore.guarded.clear()
        shadowOf(home).callOnActivityResult(1001, Activity.RESULT_OK, null)
        // The row itself is gone; the list's adapter empties afterwards, hence the waitFor.
        assertEquals(null, name())
        waitFor { (home.supportFragmentManager.findFragmentByTag("f0") as RecordVideoFragment).videoListAdapter.data.isEmpty() }
    }

    @Test
    fun mediaMountAndUnmountReloadBothLists() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Both lookups return null until their fragments and adapters exist, so waitFor keeps
        // polling until the lists have loaded empty.
        val videos = { (home.supportFragmentManager.findFragmentByTag("f0") as? RecordVideoFragment)?.videoListAdapter?.data?.size }
        val shots = { (home.supportFragmentManager.findFragmentByTag("f1") as? RecordPictureFragment)?.imageListAdapter?.getImageItems()?.size }
        waitFor { videos() == 0 && shots() == 0 }
        HomeDevice.add(true, "clip.mp4")
        HomeDevice.add(false, "shot.jpg")
        // An unmount reloads both lists without delay, unlike a mount.
        app.sendBroadcast(Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///storage/sdcard1")))
        waitFor { videos() == 1 && shots() == 1 }
        HomeDevice.add(true, "clip2.mp4")
        HomeDevice.add(false, "shot2.jpg")
        app.sendBroadcast(Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/sdcard1")))
        // A mounted card is read after three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitFor { videos() == 2 && shots() == 2 }
    }

    @Test
    fun screenshotPreviewHandsOnToTheSavePrompt() {
        val uri = HomeDevice.add(false, "shot.jpg")
        PlayerSettings.setShotTipEnabled(true)
        // This only records an intent; start() below picks it up for the build.
        ShotBigImgActivity.startActivity(app, uri)
        val preview = Robolectric.buildActivity(ShotBigImgActivity::class.java, start(ShotBigImgActivity::class.java)).setup().get()
        // With the shot tip enabled, the preview shows a ShotImageDialog.
        assertTrue(ShadowDialog.getLatestDialog() is ShotImageDialog)
        // The preview shrinks away after a moment and the save prompt follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(preview.isFinishing)
        // The save screen is started by the preview as it finishes.
        val top = Robolectric.buildActivity(ShotSaveTopActivity::class.java, start(ShotSaveTopActivity::class.java)).setup().get()
        val prompt = ShadowDialog.getLatestDialog() as SaveDialog
        // Tapping the content opens the image in ImagePlayActivity.
        prompt.findViewById<View>(R.id.rlContent).performClick()
        assertEquals(ImagePlayActivity::class.java.name, shadowOf(top).nextStartedActivity.component!!.className)

        // Built with no intent, this second save screen still offers the same uri, as the share
        // check shows.
        val second = Robolectric.buildActivity(ShotSaveTopActivity::class.java).setup().get()
        (ShadowDialog.getLatestDialog() as SaveDialog).findViewById<View>(R.id.ivShare).performClick()
        // The started intent is a wrapper that carries the actual share intent in EXTRA_INTENT.
        val share = shadowOf(second).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(uri, share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        val third = Robolectric.buildActivity(ShotSaveTopActivity::class.java).setup().get()
        (ShadowDialog.getLatestDialog() as SaveDialog).findViewById<View>(R.id.ivDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // A count of 0 means the row was deleted, and the save screen then finishes.
        assertEquals(0, app.contentResolver.query(uri, null, null, null, null)!!.use { it.count })
        assertTrue(third.isFinishing)
    }

    @Test
    fun shakeDialogContinuesAndEndsTheRecording() {
        // Encoders, overlay permission and no countdown are all set before the service starts, so
        // consent leads straight to recording.
        installEncoders()
        ShadowSettings.setCanDrawOverlays(true)
        PlayerSettings.setStartCountDown(false)
        val service = startRecorderService()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The capture consent handed to the service starts recording at once (no countdown set).
        (service.onBind(Intent()) as ScreenRecorderService.ScreenRecorderBinder)
            .requestScreenRecorderPermissionResult(app, Activity.RESULT_OK, Intent())
        waitFor { RecorderManager.isRecording }
        val recording = RecorderManager.currentVideo!!.videoUri
        // Each shake pauses the recording and starts ShowShakeDialogActivity. The activity is
        // built from that intent, and its ShakeDialog is returned.
        val shake = {
            service.onShake()
            waitFor { RecorderManager.isPaused }
            Robolectric.buildActivity(ShowShakeDialogActivity::class.java, start(ShowShakeDialogActivity::class.java)).setup().get()
            ShadowDialog.getLatestDialog() as ShakeDialog
        }
        // Continue resumes the recording, which the next shake needs to pause again.
        shake().findViewById<View>(R.id.tvContinue).performClick()
        waitFor { RecorderManager.isRecording }
        // End stops the recording, so both isRecording and isPaused turn false.
        shake().findViewById<View>(R.id.tvEnd).performClick()
        waitFor { !RecorderManager.isRecording && !RecorderManager.isPaused }
        // The saved recording is offered in the after-recording dialog.
        val saved = start(ShowSaveRecordDialogActivity::class.java)
        assertEquals(recording, saved.getParcelableExtra<Uri>("videoUri"))
    }

    @Test
    fun trampolinesAskForTheOverlayThenDoTheirJob() {
        // Without the overlay: the permission dialog, whose OK opens the overlay settings (1).
        for (screen in listOf(CameraXActivity::class.java, FloatPaintActivity::class.java, FloatPermissionActivity::class.java)) {
            val activity = Robolectric.buildActivity(screen).setup().get()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_dialog_ok).performClick()
            idle()
            val settings = shadowOf(activity).nextStartedActivityForResult
            // Action and request code are compared as one pair, so a single assertion covers both.
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION to 1, settings.intent.action to settings.requestCode)
        }
        // From here on, the overlay permission counts as held for the rest of this test.
        ShadowSettings.setCanDrawOverlays(true)
        // The floating camera then asks for the camera (its window: CameraFloatManagerTest).
        val camera = Robolectric.buildActivity(CameraXActivity::class.java).setup().get()
        assertEquals(Manifest.permission.CAMERA, shadowOf(camera).lastRequestedPermission.requestedPermissions.single())
        // The paint canvas opens from its trampoline.
        FloatPaintActivity.start(app)
        val paint = Robolectric.buildActivity(FloatPaintActivity::class.java, start(FloatPaintActivity::class.java)).setup().get()
        // The canvas is showing, and the trampoline has finished after opening it.
        assertTrue(HandPaintCanvas.isFloatingShowing() && paint.isFinishing)
        // The notification's settings button: the floating settings dialog.
        FloatPermissionActivity.start(app, 1)
        Robolectric.buildActivity(FloatPermissionActivity::class.java, start(FloatPermissionActivity::class.java)).setup()
        // The settings dialog's activity only has to be seen started.
        start(SettingDialogActivity::class.java)
        // A screenshot from the notification asks for capture with 1004.
        startRecorderService()
        RequestScreenScreenPermissionActivity.launch(app, 1004)
        val host = Robolectric.buildActivity(RequestScreenScreenPermissionActivity::class.java, start(RequestScreenScreenPermissionActivity::class.java)).setup().get()
        // The capture request starts asynchronously. peek does not remove the entry, so the read
        // after it still finds the same request.
        waitFor { shadowOf(host).peekNextStartedActivityForResult() != null }
        assertEquals(1004, shadowOf(host).nextStartedActivityForResult.requestCode)
    }

    @Test
    fun homeCameraOpeningGoesOnAfterTheOverlaySettingsReturn() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Tapping the camera, then the authorization button, then the permission dialog's OK leads
        // to the overlay settings under request code 1.
        home.findViewById<View>(R.id.iv_camera2).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_authorization).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_dialog_ok).performClick()
        val settings = shadowOf(home).nextStartedActivityForResult
        assertEquals(1, settings.requestCode)
        ShadowSettings.setCanDrawOverlays(true)
        // The result comes back as RESULT_CANCELED, yet the home goes on to ask for the camera,
        // because the overlay is now held.
        shadowOf(home).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertEquals(Manifest.permission.CAMERA, shadowOf(home).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun homeCameraWithTheOverlayHeldAsksForTheCamera() {
        ShadowSettings.setCanDrawOverlays(true)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<View>(R.id.iv_camera2).performClick()
        // With the overlay already held, authorization asks for the camera straight away, with no
        // permission dialog.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_authorization).performClick()
        assertEquals(Manifest.permission.CAMERA, shadowOf(home).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun eachRecordingsSaveDialogShowsThatRecording() {
        val first = HomeDevice.add(true, "a.mp4")
        val second = HomeDevice.add(true, "b.mp4")
        // Both launches use request code 0. The second must still carry its own uri rather than
        // the first one's.
        ShowSaveRecordDialogActivity.launch(0, app, first, "1080x1920", 3000L)
        assertEquals(first, start(ShowSaveRecordDialogActivity::class.java).getParcelableExtra<Uri>("videoUri"))
        // A later recording with the same request code offers its own video.
        ShowSaveRecordDialogActivity.launch(0, app, second, "1080x1920", 3000L)
        assertEquals(second, start(ShowSaveRecordDialogActivity::class.java).getParcelableExtra<Uri>("videoUri"))
    }

    @Test
    fun deletingAnotherAppsScreenshotGoesOnOnceTheUserAllowsIt() {
        val uri = HomeDevice.add(false, "shot.jpg")
        PromptingMediaStore.guarded += uri
        ShotSaveTopActivity.startActivity(app, uri)
        // Built with no intent, this save screen offers the uri just passed to startActivity.
        val top = Robolectric.buildActivity(ShotSaveTopActivity::class.java).setup().get()
        (ShadowDialog.getLatestDialog() as SaveDialog).findViewById<View>(R.id.ivDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The system prompt (1001) answers the screen, so it stays open until then.
        assertEquals(1001, shadowOf(top).lastIntentSenderRequest.requestCode)
        // The screen is still open while the prompt is pending.
        assertTrue(!top.isFinishing)
        // guarded is cleared so the delete retried on the result goes through.
        PromptingMediaStore.guarded.clear()
        shadowOf(top).callOnActivityResult(1001, Activity.RESULT_OK, null)
        assertEquals(0, app.contentResolver.query(uri, null, null, null, null)!!.use { it.count })
        // Only after the row is gone does the screen finish.
        assertTrue(top.isFinishing)
    }

    @Test
    fun paintTrampolineOpensTheCanvasOnceTheOverlaySettingsReturn() {
        // Without the overlay permission, the permission dialog shows first, and its OK leads to
        // the overlay settings.
        val paint = Robolectric.buildActivity(FloatPaintActivity::class.java).setup()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_dialog_ok).performClick()
        ShadowSettings.setCanDrawOverlays(true)
        // Pausing and resuming plays the return from settings; the trampoline checks again on
        // resume and now opens the canvas.
        paint.pause().resume()
        assertTrue(HandPaintCanvas.isFloatingShowing() && paint.get().isFinishing)
        // getOrCreate returns the canvas already open, and closing it leaves no floating canvas
        // for later tests.
        HandPaintCanvas.getOrCreate().close()
    }
}
