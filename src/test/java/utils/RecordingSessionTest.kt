/*
 * Sets a 320 by 640 screen size in AndroidUtils and starts a RecordingSession on a MediaProjection
 * made by Robolectric's Shadow. It then polls for at most five seconds, idling the main looper
 * every 20 ms, until the callback's onFailed sets the flag.
 */
package utils

import android.content.Intent
import android.graphics.Bitmap
import android.media.projection.MediaProjection
import android.os.Looper
import app.util2.AndroidUtils
import device.ShadowProjection
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

/** A screenshot on the stand-in device: no frame reaches the reader, so the session reports failure. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowProjection::class])
class RecordingSessionTest {
    @Test
    fun noFrameReportsFailure() {
        AndroidUtils.screenWidth = 320
        AndroidUtils.screenHeight = 640
        var failed = false
        val projection = Shadow.newInstanceOf(MediaProjection::class.java)
        RecordingSession(RuntimeEnvironment.getApplication(), -1, Intent(), projection).start(object : RecordingSession.Callback {
            override fun onFailed() { failed = true }
            override fun onCaptured(bitmap: Bitmap) {}
        }, true)
        // 5_000_000_000 ns is the five-second limit; nanoTime is monotonic, so clock changes
        // cannot shorten or extend the wait.
        val end = System.nanoTime() + 5_000_000_000
        while (!failed && System.nanoTime() < end) {
            // The test runs on the main looper's thread, so callbacks posted to it run only when
            // the looper is idled here.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(failed)
    }
}
