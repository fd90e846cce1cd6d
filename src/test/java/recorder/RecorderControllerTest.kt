/*
 * Exercises the recording request under Robolectric with the projection shadows installed.
 * bindScreen is the setup both tests call first: it grants RECORD_AUDIO, starts the recorder
 * service, sets up the permission activity and then drains the main looper. One test checks what
 * that setup leaves behind. The other feeds results for request code 102 back through
 * RecorderController and reads RecorderManager's projection after each one.
 */
package recorder

import android.Manifest
import device.startRecorderService
import android.content.Intent
import android.os.Looper
import com.fenvaro.screen.ui.activity.RequestScreenScreenPermissionActivity
import com.fenvaro.screen.ui.service.ScreenRecorderService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.app.Activity
import com.fenvaro.screen.library.recorder.RecorderManager
import device.ShadowProjection
import device.ShadowProjectionManager
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull

/** The record request: a screen binds the recorder service through the controller, which asks for capture and hands on its answer. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowProjectionManager::class, ShadowProjection::class])
class RecorderControllerTest {
    private fun bindScreen(): Activity {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        startRecorderService()
        val screen = Robolectric.buildActivity(RequestScreenScreenPermissionActivity::class.java).setup().get()
        // In Robolectric's paused looper mode, tasks posted while the activity is set up run only
        // when the main looper is idled here, so the assertions see their effects.
        shadowOf(Looper.getMainLooper()).idle()
        return screen
    }

    @Test
    fun onlyAGrantedCaptureConsentStartsTheProjection() {
        val screen = bindScreen()
        // The cancelled result is sent first, so the null check shows that a refusal creates no
        // projection, rather than finding one left by the granted call.
        RecorderController.handleActivityResult(screen, 102, Activity.RESULT_CANCELED, Intent())
        assertNull(RecorderManager.mediaProjection)
        RecorderController.handleActivityResult(screen, 102, Activity.RESULT_OK, Intent())
        assertNotNull(RecorderManager.mediaProjection)
        // Releases the projection that RecorderManager now holds, so that no later test starts
        // with one.
        RecorderManager.releaseProjection()
    }

    @Test
    fun recordRequestStartsServiceAndAsksForScreenCapture() {
        val app = RuntimeEnvironment.getApplication()
        val screen = bindScreen()

        // nextStartedService takes the earliest recorded service intent off Robolectric's queue,
        // so this checks the first service started during bindScreen.
        assertEquals(ScreenRecorderService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(screen, RecorderController.getCurrentActivity())
        // The binder maps request code 0 to the capture consent's 102.
        assertEquals(102, shadowOf(screen).nextStartedActivityForResult.requestCode)
    }
}
