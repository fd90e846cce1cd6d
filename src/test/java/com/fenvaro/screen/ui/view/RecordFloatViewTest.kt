/*
 * Drives the app's two overlay balls under Robolectric with real touch events and reads back what
 * they draw. The helpers find each overlay among the views held by the shadow window manager. They
 * feed it touches stamped with the current uptime, and record draw calls on a canvas that keeps
 * each bitmap's position and notes any paint with alpha below 255. The menu test links each icon
 * field to the listener it fires by tapping the centre of where that bitmap was last drawn. The
 * screenshot-ball tests advance the main looper's clock to reach the fold-away timer, and they
 * check fading through paint alpha.
 */
package com.fenvaro.screen.ui.view

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import app.util2.AndroidUtils
import app.util2.SettingsManager
import com.fenvaro.screen.ui.manager.FloatShotBallWindowManager
import com.fenvaro.screen.ui.manager.FloatWindowManager
import com.fenvaro.screen.ui.utils.getStatusBarHeight
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/** What a view draws: each bitmap with its place, and whether one is drawn faded. */
private class RecordingCanvas : Canvas() {
    /**
     * Kept in draw order, so the last entry for a bitmap is the place it was drawn latest.
     */
    val bitmaps = mutableListOf<Triple<Bitmap, Float, Float>>()
    var faded = false
    override fun drawBitmap(bitmap: Bitmap, left: Float, top: Float, paint: Paint?) {
        bitmaps += Triple(bitmap, left, top)
        // Any paint with alpha under 255 counts as faded, for example alpha 128. A null paint
        // leaves the flag as it was, and the flag never turns back to false.
        if (paint != null && paint.alpha < 255) faded = true
    }
}

/** The floating record ball with its radial menu, and the screenshot ball with its cancel target. */
@RunWith(RobolectricTestRunner::class)
class RecordFloatViewTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Advances the paused main looper's clock by ms and runs every task due in that span, so
     * timers are reached without waiting in real time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * single() throws when there is no view of type T among the added windows, or more than one. A
     * leftover overlay from an earlier test therefore fails the lookup.
     */
    private inline fun <reified T> window(): T =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.filterIsInstance<T>().single()

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        // Down time and event time are the same instant, with meta state 0. The event goes
        // straight to the view, with no window hit testing.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }

    /**
     * A fresh canvas on each call, so faded and bitmaps reflect only this one draw pass.
     */
    private fun drawn(view: View) = RecordingCanvas().also { view.draw(it) }

    @Test
    fun ballTapOpensTheMenuAndEachDrawnIconReachesItsAction() {
        idle(1000)
        FloatWindowManager.hideFloatWindow() // a ball left by an earlier test in this process
        FloatWindowManager.showFloatWindows(app)
        val ball = window<RecordFloatDragView>()
        // A down then an up at the same point, with no move between them, counts as a tap and
        // opens the radial menu as its own window.
        touch(ball, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(ball, MotionEvent.ACTION_UP, 10f, 10f)
        val menu = window<RecordFloatView>()
        val hits = mutableListOf<String>()
        // The listeners are positional: home, setting, start, open (with its Boolean argument),
        // paint, stream, exit. Each appends a label so the hits can be checked in order.
        menu.setActionListeners({ hits += "home" }, { hits += "setting" }, { hits += "start" }, { hits += "open $it" },
            { hits += "paint" }, { hits += "stream" }, { hits += "exit" })
        fun tapIcon(field: String) {
            // Reads the private bitmap field by reflection, so renaming the field breaks this
            // test. Identity (===) then picks that exact bitmap out of the draw record.
            val icon = RecordFloatView::class.java.getDeclaredField(field).apply { isAccessible = true }.get(menu)
            val (bitmap, x, y) = drawn(menu).bitmaps.last { it.first === icon }
            // Only a DOWN is sent, at the icon's centre. For a 100 px wide bitmap drawn at x = 40,
            // the touch lands at x = 90.
            touch(menu, MotionEvent.ACTION_DOWN, x + bitmap.width / 2f, y + bitmap.height / 2f)
            // Lets callbacks posted within a second run before the hit is checked.
            idle(1000)
        }
        tapIcon("recordBitmap")
        // The record icon fires the open listener with true.
        assertEquals(listOf("open true"), hits)
        // Each icon where it is drawn: start/pause, home (stop while recording), settings, drawing, exit.
        for ((icon, action) in listOf("startBitmap" to "start", "settingBitmap" to "home",
                "streamingBitmap" to "setting", "paintBitmap" to "paint", "exitBitmap" to "exit")) {
            tapIcon(icon)
            assertEquals(action, hits.last())
        }
        // Removes the ball so later tests in the same process start without it.
        FloatWindowManager.hideFloatWindow()
        idle(100)
    }

    @Test
    fun screenshotBallFoldsAwayAndIsRemovedWhenDraggedOntoTheCancelTarget() {
        // Clears any screenshot ball left by an earlier test, so window() finds exactly one.
        FloatShotBallWindowManager.dismissOverlay()
        // Enabled first, because dropping the ball on the cancel target later must switch this
        // setting off.
        SettingsManager.setShotBallEnabled(true)
        FloatShotBallWindowManager.showOverlay(app, false)
        val ball = window<RecordFloatDragViewShot>()
        // A freshly shown ball draws at full opacity.
        assertFalse(drawn(ball).faded)
        // Left alone for 3 s, the ball folds to its edge and fades.
        idle(4000)
        assertTrue(drawn(ball).faded)

        // Dragged onto the cancel target (below the middle of the screen) and let go.
        val x = AndroidUtils.getScreenWidth() / 2f
        // 60 dp below the vertical middle, converted to pixels. With density 2.0 on a 1920 px tall
        // screen, y = 960 + 120 = 1080.
        val y = AndroidUtils.getScreenHeight() / 2f + 60 * app.resources.displayMetrics.density
        touch(ball, MotionEvent.ACTION_DOWN, 0f, 0f)
        // Moving from the origin to the target makes a drag rather than a tap. The status-bar
        // height is added to y on both the move and the release, so both reach the same point.
        touch(ball, MotionEvent.ACTION_MOVE, x, y + getStatusBarHeight())
        // Gives the cancel target 300 ms to appear before it is checked.
        idle(300)
        assertTrue(window<CancelFloatView>().isShow())
        touch(ball, MotionEvent.ACTION_UP, x, y + getStatusBarHeight())
        idle(300)
        // Releasing over the target removes the overlay, switches the setting off and sends a
        // broadcast with action change_setting.
        assertFalse(FloatShotBallWindowManager.isOverlayShowing())
        assertFalse(SettingsManager.getShotBallEnabled())
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "change_setting" })
    }

    @Test
    fun screenshotBallTouchedAndLeftAloneFoldsAwayAgain() {
        FloatShotBallWindowManager.dismissOverlay()
        SettingsManager.setShotBallEnabled(true)
        FloatShotBallWindowManager.showOverlay(app, false)
        val ball = window<RecordFloatDragViewShot>()
        // One second of the fold timer has already run before the touch.
        idle(1000)
        // A touch the system takes away (cancelled) leaves the ball to fold after 3 s again.
        touch(ball, MotionEvent.ACTION_DOWN, 1f, 1f)
        touch(ball, MotionEvent.ACTION_CANCEL, 1f, 1f)
        idle(4000)
        // 4 s after the cancel is past the 3 s fold delay, so the ball is drawn faded.
        assertTrue(drawn(ball).faded)
        // Removes the overlay so later tests start without it.
        FloatShotBallWindowManager.dismissOverlay()
    }
}
