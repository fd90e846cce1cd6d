package recorder

import android.Manifest
import android.content.ComponentName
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

/** The record request: a screen binds the recorder service through the controller, which asks for capture. */
@RunWith(RobolectricTestRunner::class)
class RecorderControllerTest {
    @Test
    fun recordRequestStartsServiceAndAsksForScreenCapture() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val service = Robolectric.buildService(ScreenRecorderService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, ScreenRecorderService::class.java), service.onBind(Intent())
        )
        val screen = Robolectric.buildActivity(RequestScreenScreenPermissionActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(ScreenRecorderService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(screen, RecorderController.getCurrentActivity())
        // The binder maps request code 0 to the capture consent's 102.
        assertEquals(102, shadowOf(screen).nextStartedActivityForResult.requestCode)
    }
}
