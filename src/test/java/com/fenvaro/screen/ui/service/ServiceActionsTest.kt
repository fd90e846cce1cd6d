/*
 * Drives the screen recorder service the way a user would: the service is only created, its
 * notification's RemoteViews are inflated so their buttons can be clicked, and the floating
 * windows it adds are read back from the shadow window manager. Touches go straight to the shot
 * ball's view. After each step the main looper is idled or advanced, so posted work and animations
 * run before the asserts. Singletons and settings outlive a test, so tearDown resets them.
 */
package com.fenvaro.screen.ui.service

import android.app.NotificationManager
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import app.player.OrientationHelper
import app.util2.AndroidUtils
import app.util2.SettingsManager
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.activity.CameraXActivity
import com.fenvaro.screen.ui.activity.FloatPermissionActivity
import com.fenvaro.screen.ui.activity.MainActivity
import com.fenvaro.screen.ui.manager.FloatShotBallWindowManager
import com.fenvaro.screen.ui.utils.getStatusBarHeight
import com.fenvaro.screen.ui.view.CancelFloatView
import com.fenvaro.screen.ui.view.HandPaintCanvas
import com.fenvaro.screen.ui.view.RecordFloatDragViewShot
import common.RecordStateSender
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The notification's tool buttons and the floating screenshot ball, driven as the user does. */
@RunWith(RobolectricTestRunner::class)
class ServiceActionsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Only create() runs, and no test starts the service. JUnit makes a new test instance, and so
     * a new service, for each test.
     */
    private val controller: ServiceController<ScreenRecorderService> =
        Robolectric.buildService(ScreenRecorderService::class.java).create()

    @After
    fun tearDown() {
        // The ball manager, the settings and the canvas outlive a test, so they are reset before
        // the service is destroyed.
        FloatShotBallWindowManager.dismissOverlay(true)
        SettingsManager.setShotBallEnabled(false)
        if (HandPaintCanvas.isFloatingShowing()) HandPaintCanvas.getOrCreate().close()
        controller.destroy()
    }

    /**
     * Runs only the main-looper tasks that are due now. The clock does not move, so delayed work
     * needs idleFor.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun clickNotification(id: Int) {
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(RecordStateSender.NOTIFICATION_ID)
        // apply inflates the content RemoteViews into real views, so performClick fires the click
        // the notification button carries. idle then runs what that click posted.
        notification.contentView.apply(app, FrameLayout(app)).findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Every view currently added through the window manager, so being in this list means a
     * floating window is shown.
     */
    private fun overlays(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    /** Shot ball switched on in the settings, then opened from the notification. */
    private fun showShotBall(): RecordFloatDragViewShot {
        ShadowSettings.setCanDrawOverlays(true)
        SettingsManager.setShotBallEnabled(true)
        clickNotification(R.id.rlShot)
        return overlays().filterIsInstance<RecordFloatDragViewShot>().single()
    }

    /**
     * Alpha of the cancel area, read mid-drag before the release can hide or remove it; 0 when no
     * cancel area was shown.
     */
    private var shownAlpha = 0f

    /** A finger drag of the ball's top-left corner to (x, y) on the screen; gives the cancel area shown meanwhile. */
    private fun drag(ball: View, x: Float, y: Float): CancelFloatView? {
        fun touch(action: Int, tx: Float, ty: Float) = ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, tx, ty, 0))
        touch(MotionEvent.ACTION_DOWN, 1f, 1f)
        // The ball is grabbed 1 px in from its corner, so the move adds that 1 px, plus the status
        // bar height on y, to bring the corner to (x, y); for example x = 800 moves to 801.
        touch(MotionEvent.ACTION_MOVE, x + 1, y + 1 + getStatusBarHeight())
        // A second of fake time lets the cancel area finish appearing before its alpha is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val cancel = overlays().filterIsInstance<CancelFloatView>().singleOrNull()
        shownAlpha = cancel?.alpha ?: 0f
        touch(MotionEvent.ACTION_UP, x + 1, y + 1 + getStatusBarHeight())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return cancel
    }

    @Test
    fun shotBallDroppedOnTheCancelAreaIsRemovedAndSwitchedOff() {
        val ball = showShotBall()
        assertTrue(FloatShotBallWindowManager.getScreenshotState().value!!)
        // While it is dragged the cancel area shows; released away from it, the ball docks at the right edge.
        val cancel = drag(ball, AndroidUtils.screenWidth * 0.8f, AndroidUtils.screenHeight / 3f)!!.portraitCancelAreaRect
        assertEquals(RecordFloatDragViewShot.Location.RIGHT, ball.location)
        assertTrue(ball in overlays())
        // Slid fully in, the cancel area has faded in to opaque.
        assertEquals(1f, shownAlpha, 0.01f)

        // The rect is taken from the cancel view of the first drag and reused, so this drop puts
        // the ball's corner on its centre.
        drag(ball, cancel.centerX(), cancel.centerY())
        assertFalse(ball in overlays())
        assertFalse(SettingsManager.getShotBallEnabled())
        assertEquals("change_setting", shadowOf(app).broadcastIntents.last().action)
    }

    @Test
    fun rotationRelaysTheShotBallAndTellsTheTools() {
        val ball = showShotBall()
        drag(ball, AndroidUtils.screenWidth * 0.8f, AndroidUtils.screenHeight / 3f)
        // Read once before rotating, so the asserts below pass only if the service updates this
        // same params object in place.
        val params = ball.layoutParams as WindowManager.LayoutParams

        // The current configuration is copied with only the orientation changed and passed
        // straight to the service; nothing rotates the device itself.
        controller.get().onConfigurationChanged(Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertEquals(0, OrientationHelper.getOrientation())
        assertEquals(AndroidUtils.screenHeight, params.x)

        controller.get().onConfigurationChanged(Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_PORTRAIT })
        assertEquals(Configuration.ORIENTATION_PORTRAIT, OrientationHelper.getOrientation())
        assertEquals(AndroidUtils.screenWidth, params.x)
    }

    @Test
    fun notificationToolButtonsToggleThePaintAndOpenCameraHomeSettingsAndExit() {
        ShadowSettings.setCanDrawOverlays(true)
        HandPaintCanvas.getOrCreate().close() // no canvas window left from an earlier test
        clickNotification(R.id.rlPaint)
        assertTrue(HandPaintCanvas.isFloatingShowing())
        clickNotification(R.id.rlPaint)
        assertFalse(HandPaintCanvas.isFloatingShowing())

        for ((button, screen) in listOf(
            R.id.rlStreaming to CameraXActivity::class.java,
            R.id.rlHome to MainActivity::class.java,
            R.id.rlSetting to FloatPermissionActivity::class.java
        )) {
            clickNotification(button)
            // nextStartedActivity takes the oldest started intent off the queue, so each turn sees
            // only the screen its own button opened.
            assertEquals(screen.name, shadowOf(app).nextStartedActivity.component!!.className)
        }

        // Exit closes the app's screens and stops the service; the test JVM itself lives on.
        clickNotification(R.id.rlExit)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "app_exit" })
        // isStoppedBySelf is true when the service called stopSelf itself rather than being
        // stopped from outside.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }
}
