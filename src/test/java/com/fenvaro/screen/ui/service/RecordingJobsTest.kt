/*
 * Runs the recorder service through whole user flows, with the projection, encoder and
 * screen-image classes shadowed. `setUp` starts the service and launches the consent screen as the
 * notification's record button does. Each test then grants consent and drives the notification,
 * the floating balls or the accelerometer, and checks what lands in `FakeMediaStore`. The
 * `RecorderListener` turns controller callbacks into `events` and `saved`, which tests poll with
 * `waitFor`. Static state such as settings, projection, overlays and shadow lists is reset in
 * `tearDown` so one test cannot leak into the next.
 */
package com.fenvaro.screen.ui.service

import android.Manifest
import device.waitFor
import device.startRecorderService
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.fenvaro.screen.ui.manager.FloatShotBallWindowManager
import com.fenvaro.screen.ui.manager.FloatWindowManager
import com.fenvaro.screen.ui.view.RecordFloatDragView
import com.fenvaro.screen.ui.view.RecordFloatDragViewShot
import com.fenvaro.screen.ui.view.RecordFloatView
import com.fenvaro.screen.ui.view.HandPaintCanvas
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import android.widget.FrameLayout
import app.player.BroadcastSender
import app.player.PlayerSettings
import app.util2.SettingsManager
import callback.RecorderListener
import com.fenvaro.screen.library.loader.RecordVideoLoader
import com.fenvaro.screen.library.mode.VideoInfo
import com.fenvaro.screen.library.recorder.RecorderManager
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.activity.FloatPermissionActivity
import com.fenvaro.screen.ui.activity.RequestScreenScreenPermissionActivity
import com.fenvaro.screen.ui.activity.ShotBigImgActivity
import com.fenvaro.screen.ui.activity.ShowSaveRecordDialogActivity
import com.fenvaro.screen.ui.activity.ShowShakeDialogActivity
import common.RecordStateSender
import device.FakeMediaStore
import device.ShadowProjection
import device.ShadowProjectionManager
import device.ShadowScreenImage
import device.ShadowSurfaceEncoder
import device.drawScreen
import device.installEncoders
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystemClock
import recorder.RecorderController

/** The recorder service's jobs as a user drives them: notification, shake prompt, screenshot. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowProjectionManager::class, ShadowProjection::class, ShadowSurfaceEncoder::class, ShadowScreenImage::class])
class RecordingJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Callbacks append tags here, and tests poll the list with `waitFor` instead of asserting
     * immediately.
     */
    private val events = mutableListOf<String>()
    /**
     * Set by `onStopped`; non-null means the recording was finalised and reported.
     */
    private var saved: VideoInfo? = null
    private val listener = object : RecorderListener {
        override fun start() { events += "start" }
        override fun stop() = false
        override fun onPaused() { events += "paused" }
        override fun onResumed() { events += "failed" }
        override fun onTick(durationMs: Long) {}
        override fun onStopped(info: VideoInfo?) { saved = info }
        // Each screenshot adds its uri after the "shot " prefix, which tests parse back out.
        override fun onUriReady(uri: Uri?) { events += "shot $uri" }
    }
    /**
     * The consent screen built in `setUp`; `consent()` answers the capture request it started.
     */
    private lateinit var screen: Activity

    @Before
    fun setUp() {
        installEncoders()
        // The app start reads the device's encoders; here they are installed after it.
        SettingsManager.init(app)
        // Registered under the MediaStore authority, so saved videos and screenshots can be
        // queried and opened by uri.
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        ShadowSettings.setCanDrawOverlays(true)
        // Off, so a recording begins right after consent instead of after the countdown overlay;
        // `tearDown` turns it back on.
        PlayerSettings.setStartCountDown(false)
        startRecorderService()
        // As the notification's record button starts it (request code 0: record).
        RequestScreenScreenPermissionActivity.launch(app, 0)
        // The screen's capture request stays unanswered until a test calls `consent()`.
        screen = Robolectric.buildActivity(RequestScreenScreenPermissionActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        idle()
        // Added only after setup, so `events` holds nothing from the launch.
        RecorderController.addListener(listener)
    }

    @After
    fun tearDown() {
        // Removed first, so recordings stopped during cleanup do not reach this test's listener.
        RecorderController.removeListener(listener)
        FloatShotBallWindowManager.dismissOverlay(true)
        // Stops only what is still running, then drops the projection so the next test must ask
        // for consent again.
        if (RecorderManager.isRecording || RecorderManager.isPaused) RecorderManager.stopRecording()
        RecorderManager.releaseProjection()
        idle()
        // These shadow lists are static; clearing them keeps one test's displays and frames out of
        // the next.
        ShadowProjection.displays.clear()
        ShadowScreenImage.frames.clear()
        // The settings objects outlive the test: back to their defaults.
        PlayerSettings.setStartCountDown(true)
        PlayerSettings.setShakeEnabled(false)
        SettingsManager.setShotBallEnabled(false)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The user grants the capture consent the screen asked for (request 102 starts recording). */
    private fun consent(requestCode: Int) {
        val ask = shadowOf(screen).nextStartedActivityForResult
        // Delivers RESULT_OK for exactly the request the screen started, then idles so the
        // screen's handler runs.
        shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_OK, Intent())
        idle()
        // Fails if the screen asked for consent with a different purpose than the caller expects.
        assertEquals(requestCode, ask.requestCode)
    }

    /**
     * Consumes every started activity and returns the last one of the given class, or null.
     * Activities of other classes are consumed too, so a later call sees only what started after
     * this one.
     */
    private fun started(screen: Class<*>): Intent? =
        generateSequence { shadowOf(app).nextStartedActivity }.lastOrNull { it.component?.className == screen.name }

    /** Clicks a button of the recording notification, as the user does in the shade. */
    private fun clickNotification(id: Int) {
        // Fetches the posted recording notification by its fixed id from the shadow notification
        // manager.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(RecordStateSender.NOTIFICATION_ID)
        // The notification's remote views are inflated into a throwaway parent, so its buttons can
        // be clicked like normal views.
        notification.contentView.apply(app, FrameLayout(app)).findViewById<View>(id).performClick()
        idle()
    }

    @Test
    fun shakePausesThePromptResumesTheNotificationStopsAndTheFrameIsSaved() {
        val sensors = app.getSystemService(SensorManager::class.java)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // Without a registered accelerometer, the shake detector would have no sensor to listen
        // to.
        shadowOf(sensors).addSensor(accelerometer)
        PlayerSettings.setShakeEnabled(true)
        // The broadcast follows the stored change, announcing that shake is now enabled.
        BroadcastSender.send(app, Intent("setting_action_shake_change"))
        consent(102)
        waitFor { "start" in events }
        // Taken while recording, to compare with the uri of the saved video later.
        val uri = RecorderManager.currentVideo!!.videoUri
        drawScreen(Color.RED)
        // Waits until the encoder has written bytes for the drawn frame into the file.
        waitFor { app.contentResolver.openFileDescriptor(uri, "r")!!.use { it.statSize } > 0 }

        ShadowSystemClock.advanceBy(Duration.ofMinutes(1)) // past the detector's one-second debounce of any earlier shake
        // A resting reading of 9.8 on z followed by two sharp rises; the assertion after shows
        // they count as a shake.
        for (z in floatArrayOf(9.8f, 20f, 30f)) {
            shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(0f, 0f, z)).build()
            )
        }
        idle()
        assertTrue(RecorderController.isPaused() && "paused" in events)
        // The last shake prompt started; `!!` fails the test if none was.
        val prompt = started(ShowShakeDialogActivity::class.java)!!
        val dialogScreen = Robolectric.buildActivity(ShowShakeDialogActivity::class.java, prompt).setup().get()
        idle()
        // Continue on the prompt must resume recording and finish the prompt's host.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvContinue).performClick()
        idle()
        assertTrue(RecorderController.isRecording() && dialogScreen.isFinishing)

        // While recording, the notification's record button stops and saves.
        clickNotification(R.id.rlRecord)
        waitFor { saved != null }
        assertEquals(uri, saved!!.videoUri)
        app.contentResolver.query(uri, arrayOf("is_pending", "relative_path"), null, null, null)!!.use {
            it.moveToFirst()
            // `is_pending` 0 means the file was published, and the relative path puts it in the
            // app's folder under Movies.
            assertEquals(0, it.getInt(0))
            assertEquals("Movies/Nuts Recorder/", it.getString(1))
        }
        // The video's uri string is also stored as a true boolean preference, and the loader must
        // find the saved file.
        assertTrue(SettingsManager.getBooleanPreference(uri.toString()) && RecordVideoLoader.videoExists(app, saved!!))
        // After saving, the save prompt is started with the video's uri as its "videoUri" extra.
        assertEquals(uri, started(ShowSaveRecordDialogActivity::class.java)!!.getParcelableExtra<Uri>("videoUri"))
        // The frame drawn on the screen went through the encoder into the file (the stand-in encodes it as JPEG).
        val frame = BitmapFactory.decodeStream(app.contentResolver.openInputStream(uri)).run { getPixel(width / 2, height / 2) }
        // The centre pixel must be nearly pure red; the margins allow for lossy JPEG rounding.
        assertTrue(Color.red(frame) > 250 && Color.blue(frame) < 5)
    }

    /**
     * All views currently added as windows, including the floating balls and menus.
     */
    private fun overlays(): List<View> =
        org.robolectric.shadow.api.Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    private fun touch(view: View, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    /** A tap on the icon the view draws in the named rectangle. */
    private fun tap(view: View, rect: String) {
        // The named rectangle is a field the view draws its icon in, read by reflection.
        val r = ReflectionHelpers.getField<Rect>(view, rect)
        Thread.sleep(1000) // taps closer than the app's fast-click interval are ignored
        touch(view, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY())
        // A down and an up at the same point make a tap rather than a drag.
        touch(view, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY())
        idle()
    }

    @Test
    fun shotBallTapDuringRecordingSavesAJpegOpensItAndTheRecordingGoesOn() {
        consent(102)
        waitFor { "start" in events }
        // Enabled first, so the notification's shot button puts the screenshot ball on screen.
        SettingsManager.setShotBallEnabled(true)
        clickNotification(R.id.rlShot)
        val ball = overlays().filterIsInstance<RecordFloatDragViewShot>().single()
        tap(ball, "floatScreenRecordRect")
        // Drawn after the tap; the pixel check below shows the shot contains this frame.
        drawScreen(Color.GREEN)
        waitFor { events.any { it.startsWith("shot ") } }
        // The uri text is what `onUriReady` wrote after the "shot " prefix.
        val shot = Uri.parse(events.first { it.startsWith("shot ") }.removePrefix("shot "))
        app.contentResolver.query(shot, arrayOf("relative_path", "mime_type"), null, null, null)!!.use {
            it.moveToFirst()
            // Screenshots go under DCIM as JPEG, while recordings go under Movies.
            assertEquals("DCIM/Nuts Recorder/", it.getString(0))
            assertEquals("image/jpeg", it.getString(1))
        }
        val pixel = BitmapFactory.decodeStream(app.contentResolver.openInputStream(shot)).run { getPixel(width / 2, height / 2) }
        assertTrue(Color.green(pixel) > 250 && Color.red(pixel) < 5) // the drawn screen, through JPEG
        // The loader reads the same image back by uri with its MIME type.
        assertEquals("image/jpeg", RecordVideoLoader.getImageByUri(app, shot)!!.mimeType)
        waitFor { started(ShotBigImgActivity::class.java) != null }
        // The big-image screen receives the shot's uri through a static field.
        assertEquals(shot, ShotBigImgActivity.imageUri)

        // Taking the screenshot must neither stop nor pause the recording.
        assertTrue(RecorderController.isRecording())
        RecorderController.stop()
        // Stopped and saved here, so `tearDown` finds nothing running.
        waitFor { saved != null }
    }

    @Test
    fun recordBallMenuPausesResumesAndStopsTheRecording() {
        consent(102)
        waitFor { "start" in events }
        RecorderController.showRecordBall()
        // One tap on the record ball's icon opens its menu window.
        tap(overlays().filterIsInstance<RecordFloatDragView>().single(), "floatScreenRecordRect")
        val menu = overlays().filterIsInstance<RecordFloatView>().single()
        // The start slot shows pause while recording and continue while paused; the home slot shows end.
        tap(menu, "startRect")
        // The first tap on the start slot pauses.
        waitFor { RecorderController.isPaused() }
        tap(menu, "startRect")
        // The second tap on the same slot resumes.
        waitFor { RecorderController.isRecording() && !RecorderController.isPaused() }
        tap(menu, "streamingRect") // settings: the quick-settings dialog's host
        waitFor { started(FloatPermissionActivity::class.java) != null }
        // The paint slot opens the hand-paint canvas, which is closed again so it does not cover
        // the menu's next tap.
        tap(menu, "paintRect")
        waitFor { HandPaintCanvas.isFloatingShowing() }
        HandPaintCanvas.getOrCreate().close()
        // The setting slot stops the recording; `saved` is set once the file is finalised.
        tap(menu, "settingRect")
        waitFor { saved != null }
        assertTrue(!RecorderController.isRecording())
        // Hidden so the ball and menu windows do not remain for later tests.
        FloatWindowManager.hideFloatWindow()
    }

    @Test
    fun recordBallFollowsTheFingerFoldsAwayAndItsRecordSlotAsksForConsent() {
        RecorderController.showRecordBall()
        val ball = overlays().filterIsInstance<RecordFloatDragView>().single()
        // Down at x 50, then moves to 95 and 140: a drag of 90 px along x.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 50f, MotionEvent.ACTION_MOVE to 95f, MotionEvent.ACTION_MOVE to 140f)) touch(ball, action, x, 50f)
        assertEquals(90, (ball.layoutParams as WindowManager.LayoutParams).x) // a 90 px drag moves it 90 px
        // The up ends the drag before the tap below.
        touch(ball, MotionEvent.ACTION_UP, 140f, 50f)
        // The menu's record icon opens it, then folds it: the menu window goes, the ball is free again.
        tap(ball, "floatScreenRecordRect")
        val menu = overlays().filterIsInstance<RecordFloatView>().single()
        // Each tap is followed by 500 ms of main-looper time so delayed work can run.
        repeat(2) { tap(menu, "recordRect"); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) }
        assertTrue(overlays().none { it is RecordFloatView })
        // Idle, the record slot starts the record flow as the notification's record button does.
        ReflectionHelpers.setField(RecorderManager, "projectionIntent", null)
        tap(ball, "floatScreenRecordRect")
        tap(overlays().filterIsInstance<RecordFloatView>().single(), "startRect")
        // Asking again shows up as the consent screen being launched.
        waitFor { started(RequestScreenScreenPermissionActivity::class.java) != null }
        FloatWindowManager.hideFloatWindow()
    }

    @Test
    fun aScreenshotWhileIdleLeavesTheNextRecordingItsScreen() {
        consent(102)
        waitFor { "start" in events }
        // The first recording is stopped and saved before the screenshot, so the shot is taken
        // while idle.
        RecorderController.stop()
        waitFor { saved != null }
        SettingsManager.setShotBallEnabled(true)
        clickNotification(R.id.rlShot)
        tap(overlays().filterIsInstance<RecordFloatDragViewShot>().single(), "floatScreenRecordRect")
        drawScreen(Color.GREEN)
        waitFor { events.any { it.startsWith("shot ") } }
        // Not recording, the screenshot ends the projection; the notification's record button then starts anew.
        events.clear()
        // No consent is answered here, so the recording must start from the record button alone.
        clickNotification(R.id.rlRecord)
        waitFor { "start" in events }
        drawScreen(Color.RED)
        val uri = RecorderManager.currentVideo!!.videoUri
        // The file gaining bytes shows the new recording captures the screen again.
        waitFor { app.contentResolver.openFileDescriptor(uri, "r")!!.use { it.statSize } > 0 }
    }
}
