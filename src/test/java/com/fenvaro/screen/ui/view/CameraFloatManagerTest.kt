/*
 * Opens the floating camera window of CameraFloatManager on a fake front camera, resizes it by
 * touching its scale handle, and closes it. addFrontCamera registers the camera in Robolectric's
 * camera service after shutting down any earlier CameraX, and it must run before the window opens.
 * CameraX works on its own threads, so idleUntil alternates fake main-looper time with short real
 * sleeps until a condition holds.
 */
package com.fenvaro.screen.ui.view

import androidx.camera.lifecycle.ProcessCameraProvider
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import android.view.MotionEvent
import android.view.View
import app.floatwindow2.FloatWindowManager2
import app.util2.AndroidUtils
import app.util2.SettingsManager
import com.fenvaro.screen.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.time.Duration

/** The device stand-in: one front camera in Robolectric's camera service, enough for CameraX. */
fun addFrontCamera(context: Context) {
    // A new device: CameraX of an earlier test, bound to its camera service, is shut down first.
    ProcessCameraProvider.shutdown().get()
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    val shadow = Shadow.extract<ShadowCameraCharacteristics>(characteristics)
    shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
    shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
    shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(0))
    shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
    shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 640, 480))
    // Internal formats: implementation-defined (34), YUV (35) and blob (33, JPEG).
    shadow.set(
        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
        StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(ImageFormat.PRIVATE, Size(640, 480))
            .addOutputSize(ImageFormat.PRIVATE, Size(1280, 720))
            .addOutputSize(ImageFormat.YUV_420_888, Size(640, 480))
            .addOutputSize(0x21, Size(640, 480))
            .build()
    )
    shadowOf(context.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera("0", characteristics)
}

@RunWith(RobolectricTestRunner::class)
class CameraFloatManagerTest {

    /**
     * Polls at most 100 times: each round moves the main looper on by 200 ms of fake time, then
     * sleeps 20 ms so CameraX's threads can post back. It returns as soon as done() is true.
     * Otherwise it simply ends after about 20 s fake and 2 s real, leaving the failure to the next
     * assert.
     */
    private fun idleUntil(done: () -> Boolean) {
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            if (done()) return
            Thread.sleep(20)
        }
    }

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        // The current uptime is used for both the down time and the event time, so the handle sees
        // events stamped with the test clock.
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }

    @Test
    fun opensTheWindowResizesItAndCloses() {
        val app = RuntimeEnvironment.getApplication()
        addFrontCamera(app)
        SettingsManager.init(app)
        // With the width set to 1000 and no stored size, the window starts at 1000 / 4 = 250.
        AndroidUtils.screenWidth = 1000
        CameraFloatManager.getOrCreateInstance().openCamera(app)
        idleUntil { CameraFloatManager.isShowing() }
        assertTrue(CameraFloatManager.isShowing())
        assertEquals(true, CameraFloatManager.getVisibleState().value)

        // No size stored yet: a quarter of the screen width; dragging the handle down-right grows it.
        val window = FloatWindowManager2.get("camera")
        val scale = window.getView().findViewById<View>(R.id.iv_scale_camera)
        // The window's view is laid out by hand at its starting 250 x 250.
        window.getView().layout(0, 0, 250, 250)
        touch(scale, MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(scale, MotionEvent.ACTION_MOVE, 150f, 150f)
        shadowOf(Looper.getMainLooper()).idle()
        // After the 50-px drag, the view is laid out again at 250 + 50 = 300 before the release,
        // and the width stored at ACTION_UP is that 300.
        window.getView().layout(0, 0, 300, 300)
        touch(scale, MotionEvent.ACTION_UP, 150f, 150f)
        assertEquals(300, SettingsManager.getCameraWidth())

        window.getView().findViewById<View>(R.id.iv_close).performClick()
        // Closing may finish later, so the test polls until the visible state turns false.
        idleUntil { CameraFloatManager.getVisibleState().value == false }
        assertFalse(CameraFloatManager.isShowing())
        assertEquals(false, CameraFloatManager.getVisibleState().value)
    }
}
