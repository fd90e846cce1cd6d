/*
 * Runs the floating CameraX view on a fake back camera: it opens in a named window, takes its
 * shape from the dialog of CameraDialogActivity, and closes, also after a retry has stopped the
 * camera. openCamera sets things up in order: the camera device first, then the settings and
 * screen width, then initialize. It then waits until the camera reports active. CameraX works on
 * its own threads, so waiting mixes fake looper time with short real sleeps.
 */
package com.fenvaro.screen.ui.view

import androidx.camera.lifecycle.ProcessCameraProvider
import android.app.Application
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size
import android.view.View
import android.widget.TextView
import app.floatwindow2.FloatWindowManager2
import app.util2.AndroidUtils
import app.util2.SettingsManager
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.activity.CameraDialogActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.StreamConfigurationMapBuilder
import settings.SizeSettings
import java.time.Duration

/** The device: one back camera in Robolectric's camera service, enough for CameraX. */
private fun addBackCamera(context: Context) {
    // A new device: CameraX of an earlier test, bound to its camera service, is shut down first.
    ProcessCameraProvider.shutdown().get()
    // Same setup as for the front camera, except for the lens, a 90-degree sensor and a single 640
    // x 480 size per format.
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    val shadow = Shadow.extract<ShadowCameraCharacteristics>(characteristics)
    shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
    shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
    shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(0))
    shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
    shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 640, 480))
    shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
        .addOutputSize(ImageFormat.PRIVATE, Size(640, 480)).addOutputSize(ImageFormat.YUV_420_888, Size(640, 480))
        .addOutputSize(0x21, Size(640, 480)).build())
    shadowOf(context.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera("0", characteristics)
}

/** The floating camera with effects: it opens in a window, takes its shape from CameraDialogActivity's dialog and closes. */
@RunWith(RobolectricTestRunner::class)
class MyCameraXViewTest {

    /**
     * Up to 100 rounds of 200 ms fake main-looper time, each followed by a 20 ms real sleep. It
     * returns when done() holds and otherwise leaves the failure to the caller's assert.
     */
    private fun idleUntil(done: () -> Boolean) {
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            if (done()) return
            Thread.sleep(20)
        }
    }

    /**
     * Each call registers the camera again and initialises the view again, so each test starts
     * from its own camera device.
     */
    private fun openCamera(app: Application): MyCameraXView {
        addBackCamera(app)
        device.installEncoders()
        SettingsManager.init(app)
        // A width of 1000 makes the default window 250 wide, as asserted below.
        AndroidUtils.screenWidth = 1000
        val camera = MyCameraXView.obtainInstance()
        camera.initialize(app)
        idleUntil { MyCameraXView.isCameraActive }
        return camera
    }

    @Test
    fun opensTakesTheDialogsShapeAndCloses() {
        val app = RuntimeEnvironment.getApplication()
        val camera = openCamera(app)
        assertTrue(MyCameraXView.isCameraActive)
        assertEquals(true, MyCameraXView.statusLiveData.value)
        // The front lens is missing, so the back one is chosen and kept; the window is a quarter of the width.
        assertEquals(1, SizeSettings.getLensFacing())
        assertEquals(250, FloatWindowManager2.get("camera").getView().layoutParams.width)

        camera.binding.settingsButton.performClick()
        // The settings button starts CameraDialogActivity. Robolectric does not launch started
        // activities itself, so the test builds the activity from that same intent.
        val host = shadowOf(app).nextStartedActivity
        assertEquals(CameraDialogActivity::class.java.name, host.component!!.className)
        Robolectric.buildActivity(CameraDialogActivity::class.java, host).setup()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_camera_circle).performClick()
        // Idling lets the choice reach the open camera before the shape is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, SizeSettings.getShape())
        // A second click on settings while the dialog is up closes it rather than opening another.
        camera.binding.settingsButton.performClick()
        assertFalse(CameraDialogActivity.isDialogShowing())

        camera.binding.closeButton.performClick()
        idleUntil { MyCameraXView.statusLiveData.value == false }
        assertFalse(MyCameraXView.isCameraActive)
        assertEquals(false, MyCameraXView.statusLiveData.value)
        // Closing also drops the broadcast receiver for the shape setting, so none with that
        // action stays registered.
        assertTrue(shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction("camera_setting_circle") })
    }

    @Test
    fun aWindowKeptByTheCameraRetryClosesFromItsCloseButton() {
        val app = RuntimeEnvironment.getApplication()
        val camera = openCamera(app)
        // The retry on a disabled camera stops it and keeps the window; its close button still closes it.
        camera.stopCamera(false)
        // The stopped camera still counts as active because its window is kept.
        assertTrue(MyCameraXView.isCameraActive)
        camera.binding.closeButton.performClick()
        // The close button ends it without any looper idle.
        assertFalse(MyCameraXView.isCameraActive)
    }
}
