/*
 * Drives the cast controller screen end to end against a loopback TV. Each test points the cast
 * singletons at a discovered TV and a media file, launches the activity, presses its controls, and
 * polls the TV's reported transport state, URI, position and volume until they change. castTo
 * stores the TV and the activity controller in fields so that tearDown can run down any screen
 * still alive, wait for control to be dropped, and close the TV. The singleton state has to be set
 * before setup() creates the activity. The last test checks the repeating long-press card on its
 * own.
 */
package com.fenvaro.ui.cast.ui.activity.controller

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import com.fenvaro.cast_component.data.enums.CastType
import com.fenvaro.ui.cast.CastTestSupport
import com.fenvaro.ui.cast.CastTestSupport.waitUntil
import com.fenvaro.ui.cast.R
import com.fenvaro.ui.cast.manager.CastControlManager
import com.fenvaro.ui.cast.ui.activity.search.SearchDeviceActivity
import com.fenvaro.ui.cast.widget.LongClickMaterialCardView
import device.CastDevice
import manager.CastManager
import media.CastMediaManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import tv.LoopbackTv
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MediaControllerActivityTest {
    private var screen: ActivityController<MediaControllerActivity>? = null
    private var tv: LoopbackTv? = null

    /**
     * A test can pass a device discovered earlier, for example before its TV was closed; otherwise
     * the TV is discovered afresh here. release() is called before the new device, cast type and
     * media bean are set.
     */
    private fun castTo(tv: LoopbackTv, device: CastDevice? = null): MediaControllerActivity {
        this.tv = tv
        val app = RuntimeEnvironment.getApplication()
        CastTestSupport.onWifi()
        CastManager.init(app)
        CastControlManager.release()
        CastManager.device = device ?: CastTestSupport.discover(tv)
        CastManager.castType = CastType.VIDEO
        CastMediaManager.setCurrentMediaBean(CastMediaManager.createMediaBean(app, CastTestSupport.mediaFile("clip.mp4").path))
        return Robolectric.buildActivity(MediaControllerActivity::class.java).setup().also { screen = it }.get()
    }

    @After
    fun tearDown() {
        // A controller whose activity is already destroyed is skipped, so the lifecycle is run
        // down only once.
        screen?.takeIf { !it.get().isDestroyed }?.pause()?.stop()?.destroy()
        // Control must be gone before the TV closes, so the next test's castTo does not meet a
        // leftover control session.
        waitUntil { !CastControlManager.hasControl() }
        tv?.close()
    }

    @Test
    fun playsPausesSeeksTurnsUpAndStopsTheTv() {
        val tv = LoopbackTv()
        val activity = castTo(tv)
        // The pause icon only shows that the screen thinks playback started; the TV's own state is
        // checked next to confirm it.
        waitUntil { activity.findViewById<View>(R.id.switch_pause_iv).visibility == View.VISIBLE }
        assertEquals("PLAYING", tv.transportState)
        // The clip is served from the local loopback address and must end in its file name. The
        // URI is passed as the assertion message, so a mismatch prints it.
        assertTrue(tv.currentUri, tv.currentUri.startsWith("http://127.0.0.1:") && tv.currentUri.endsWith("/clip.mp4"))
        // The seek bar's max being set shows the screen has taken the clip length from the TV.
        waitUntil { activity.findViewById<SeekBar>(R.id.media_seek_bar).max == 30_000 }

        activity.findViewById<View>(R.id.switch_layout).performClick()
        waitUntil { tv.transportState == "PAUSED_PLAYBACK" }

        // A lower bound is used rather than an exact position, so the test does not depend on how
        // far playback got before the pause.
        activity.findViewById<View>(R.id.after_layout).performClick()
        waitUntil { tv.position >= 10_000 }

        // Each volume press moves the TV by one step: 10 up to 11, then back down to 10.
        activity.findViewById<View>(R.id.volume_loud_layout).performClick()
        waitUntil { tv.volume == 11 }
        activity.findViewById<View>(R.id.volume_whisper_layout).performClick()
        waitUntil { tv.volume == 10 }

        activity.findViewById<View>(R.id.stop_layout).performClick()
        // Stop both ends playback on the TV and finishes the screen; the TV state is read only
        // after the finish.
        waitUntil { activity.isFinishing }
        assertEquals("STOPPED", tv.transportState)
    }

    @Test
    fun anotherPickedFileIsCastInstead() {
        val tv = LoopbackTv()
        val activity = castTo(tv)
        waitUntil { tv.transportState == "PLAYING" }
        // The media read permission is granted before the menu is used, so selecting the file
        // starts the picker.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO)

        activity.onOptionsItemSelected(RoboMenuItem(R.id.menu_select_file))
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        val other = CastTestSupport.mediaFile("other.mp4")
        // The picked file comes back as a file URI in the data of an OK result.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(other)))

        // Polling on both the URI and PLAYING shows the new file was loaded and started, not just
        // swapped in.
        waitUntil { tv.currentUri.endsWith("/other.mp4") && tv.transportState == "PLAYING" }
        assertEquals(other.path, CastMediaManager.getCurrentMediaBean()?.filePath)
    }

    @Test
    fun anotherTvPickedInTheDeviceManagerTakesTheCast() {
        val first = LoopbackTv()
        val activity = castTo(first)
        waitUntil { first.transportState == "PLAYING" }

        activity.onOptionsItemSelected(RoboMenuItem(R.id.menu_controller_device_manager))
        val search = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SearchDeviceActivity::class.java.name, search.intent.component?.className)
        // The second TV exists only for this block; use closes it when the block ends.
        LoopbackTv("Bedroom TV").use { second ->
            // what the search screen does on connecting
            CastControlManager.release(false)
            CastManager.device = CastTestSupport.discover(second)
            // A null result intent is enough here. The controller picks up the new device from
            // CastManager, where the line above placed it.
            shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK, null)

            waitUntil { second.transportState == "PLAYING" && second.currentUri.endsWith("/clip.mp4") }
            first.close()
        }
    }

    @Test
    fun aVideoPlayedToTheEndShowsPlaybackCompleteAndCloses() {
        // A 3000 ms clip plays to its end by itself, so the wait is given a much larger allowance
        // than the other tests use.
        val activity = castTo(LoopbackTv(durationMs = 3000))
        waitUntil(40_000) { activity.isFinishing }
        assertEquals(activity.getString(R.string.cast2_cast_play_complete), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aTvThatIsGoneEndsTheCastWithAConnectError() {
        val tv = LoopbackTv()
        // The device is discovered while the TV is up, and then the TV is closed. The screen
        // therefore starts casting to a device that no longer answers.
        val device = CastTestSupport.discover(tv)
        tv.close()
        val activity = castTo(tv, device)
        waitUntil { activity.isFinishing }
        assertEquals(activity.getString(R.string.cast2_cast_connect_error), ShadowToast.getTextOfLatestToast())
        // The failed connect also clears the chosen device.
        assertNull(CastManager.device)
    }

    @Test
    fun aHeldButtonStopsRepeatingWhenTheGestureIsCancelled() {
        // The card gets the cast theme and a parent layout, so it is built as it would be on
        // screen.
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Cast_Activity_Light)
        val card = LongClickMaterialCardView(context).also { FrameLayout(context).addView(it) }
        var clicks = 0
        card.setOnClickListener { clicks++ }
        // A long click starts repeated clicks; 300 ms of main-looper time must produce at least
        // one.
        card.performLongClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(clicks > 0)
        // ACTION_CANCEL ends the gesture. After it, a further second of looper time must add no
        // clicks.
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0f, 0f, 0))
        val held = clicks
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(held, clicks)
    }
}
