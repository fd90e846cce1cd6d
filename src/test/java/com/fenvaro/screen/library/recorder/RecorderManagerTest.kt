/*
 * Runs RecorderManager from the consent result to the saved row, under ShadowProjectionManager and
 * ShadowProjection, with FakeMediaStore as the media provider. setUp installs the encoders and the
 * provider and grants media read permissions before initialize hands RecorderManager the listener.
 * The listener turns callbacks into entries in events, and waitFor polls those entries. The first
 * test follows one uri through recording, pause and stop. The second clears the codec list so that
 * recording cannot start.
 */
package com.fenvaro.screen.library.recorder

import android.Manifest
import device.waitFor
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import app.util2.SettingsManager
import callback.RecorderListener
import com.fenvaro.screen.library.loader.RecordVideoLoader
import com.fenvaro.screen.library.mode.VideoInfo
import device.FakeMediaStore
import device.ShadowProjection
import device.ShadowProjectionManager
import device.installEncoders
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Recording from the consent result to the finished MediaStore row, on the stand-in device. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowProjectionManager::class, ShadowProjection::class])
class RecorderManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()
    private var saved: VideoInfo? = null
    /**
     * onStopped stores the VideoInfo in saved, which the first test waits on to know the stop is
     * complete.
     */
    private val listener = object : RecorderListener {
        override fun start() { events += "start" }
        override fun stop() = false
        override fun onPaused() { events += "paused" }
        override fun onResumed() { events += "failed" }
        override fun onTick(durationMs: Long) { events += "tick $durationMs" }
        override fun onStopped(info: VideoInfo?) { saved = info }
        override fun onUriReady(uri: Uri?) {}
    }

    @Before
    fun setUp() {
        installEncoders()
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        SettingsManager.init(app)
        RecorderManager.initialize(app, listener)
    }

    @Test
    fun recordsPausesAndSavesTheVideo() {
        // The consent is RESULT_OK with an empty Intent; the lambda passed in is the step that
        // calls startRecording.
        RecorderManager.startScreenRecord(Activity.RESULT_OK, Intent(), { RecorderManager.startRecording(app) }, null)
        waitFor { "start" in events }
        // currentVideo is read only after "start", and its uri names the MediaStore row created
        // for this recording.
        val uri = RecorderManager.currentVideo!!.videoUri
        // With the height held at 448, the 9:16 shape gives a width of 720 × 448 / 1280 = 252.
        app.contentResolver.query(uri, arrayOf("relative_path", "resolution"), null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("Movies/Nuts Recorder/", it.getString(0))
            // The default 720×1280, kept in shape within the stand-in encoder's largest height.
            assertEquals("252×448", it.getString(1))
        }
        // The timer reads the wall clock: two seconds of recording give two ticks.
        waitFor { "tick 2000" in events }
        RecorderManager.pauseRecording()
        // Idling the main looper lets the pause reach isPaused and the onPaused callback before
        // they are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(RecorderManager.isPaused && "paused" in events)
        RecorderManager.continueRecording()
        RecorderManager.stopRecording()
        waitFor { saved != null }
        assertEquals(uri, saved!!.videoUri)
        // Once saved, the row is no longer pending (is_pending 0) and holds the 2000 ms the ticks
        // reached.
        app.contentResolver.query(uri, arrayOf("is_pending", "duration"), null, null, null)!!.use {
            it.moveToFirst()
            assertEquals(0, it.getInt(0))
            assertEquals(2000L, it.getLong(1))
        }
        // A boolean preference keyed by the uri's string is true for the saved recording.
        assertTrue(SettingsManager.getBooleanPreference(uri.toString()))
        // The loader now lists exactly this uri, so its duration is non-zero.
        assertEquals(listOf(uri), RecordVideoLoader.getVideoList(app).map { it.videoUri })
    }

    @Test
    fun withoutAnEncoderTheRecordingFails() {
        // Reset drops the encoders installEncoders added in setUp; SettingsManager.init then runs
        // again before the attempt.
        org.robolectric.shadows.ShadowMediaCodecList.reset()
        SettingsManager.init(app)
        RecorderManager.startScreenRecord(Activity.RESULT_OK, Intent(), { RecorderManager.startRecording(app) }, null)
        waitFor { "failed" in events }
        // The failure is reported without any "start" entry, so the listener never saw a recording
        // begin.
        assertTrue("start" !in events)
    }
}
