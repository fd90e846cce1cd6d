/*
 * Drives RequestScreenScreenPermissionActivity with audio mode on: it asks for RECORD_AUDIO with
 * request code 0 and, granted or refused, then starts the screen-capture consent with request code
 * 102. recordRequest brings the screen up to the microphone question; each test answers it through
 * onRequestPermissionsResult and checks RecorderController's audio switch. tearDown puts the mode
 * back to 0 after every test.
 */
package app.permission

import android.Manifest
import device.startRecorderService
import android.content.pm.PackageManager
import android.os.Looper
import app.util2.SettingsManager
import com.fenvaro.screen.ui.activity.RequestScreenScreenPermissionActivity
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
import recorder.RecorderController

/** With the microphone on, a record request first asks for RECORD_AUDIO, then for the screen capture. */
@RunWith(RobolectricTestRunner::class)
class RecordAudioPermissionTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = SettingsManager.setAudioRecordMode(0) // the settings object outlives the test

    private fun recordRequest(): RequestScreenScreenPermissionActivity {
        // Granting the media permissions up front leaves the microphone as the only question.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        SettingsManager.setAudioRecordMode(1)
        startRecorderService()
        // As the notification's record button starts it.
        RequestScreenScreenPermissionActivity.launch(app, 0)
        // launch only records the intent; building from nextStartedActivity runs the screen as
        // that intent would.
        val screen = Robolectric.buildActivity(RequestScreenScreenPermissionActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Runs pending main-thread work before the request is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, shadowOf(screen).lastRequestedPermission.requestCode)
        // The first thing asked is the permission dialog, not the screen capture.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(screen).nextStartedActivityForResult.intent.action)
        return screen
    }

    @Test
    fun grantedMicrophoneLeadsToTheCaptureConsentWithAudio() {
        val screen = recordRequest()
        // Granted in the shadow too, so a later permission check agrees with the result passed in.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        screen.onRequestPermissionsResult(0, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(RecorderController.isAudioEnabled())
        assertEquals(102, shadowOf(screen).nextStartedActivityForResult.requestCode)
    }

    @Test
    fun refusedMicrophoneStillRecordsWithoutAudio() {
        val screen = recordRequest()
        // Never granted in the shadow, so every check agrees with the refusal.
        screen.onRequestPermissionsResult(0, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        // From Android Q a refusal turns the audio track off (the recording goes on without it).
        assertFalse(RecorderController.isAudioEnabled())
        // The capture consent follows anyway.
        assertEquals(102, shadowOf(screen).nextStartedActivityForResult.requestCode)
    }
}
