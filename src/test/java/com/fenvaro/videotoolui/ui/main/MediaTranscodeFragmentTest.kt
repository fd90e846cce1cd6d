/*
 * Robolectric tests that start directly at a MediaTranscodeFragment destination. The session is
 * prepared with prepareTranscode and queued with util.enqueueTranscode inside the prepare
 * callback, so the work exists before the fragment is shown. One test checks that the host
 * activity finishes with RESULT_OK and a media content URI. The other feeds one valid and one
 * corrupt input and checks that only the corrupt one is counted as failed.
 */
package com.fenvaro.videotoolui.ui.main

import android.app.Activity
import android.net.Uri
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.fragment
import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolbase.data.MediaItem
import com.fenvaro.videotoolui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import viewmodel.TranscodeState
import java.io.File

/** The batch transcode screen runs the session's tool and hands the saved result back to the caller. */
@RunWith(RobolectricTestRunner::class)
class MediaTranscodeFragmentTest {
    @Test
    fun audioClipAskedForResultFinishesWithTheSavedUri() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(*Config.getRequiredPermissions())
        val mp3 = File(app.cacheDir, "voice.mp3")
        assertEquals(0, ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=d=2", mp3.path).start().waitFor())
        val (activity, _) = ToolHost.launch(R.id.audio_clip_media_transcode, { host ->
            ViewModelProvider(host)[TranscodeState::class.java].apply {
                transcodeActionFlag = 12801
                specialTranscodeActionFlag = 1
                // The 2000 ms item has its end time set to 1000 ms before the session is prepared.
                selectedItem.value = MediaItem(mp3.path, "audio/mpeg", Uri.fromFile(mp3), 2000, 0, mp3.length(), 1).apply { endTime = 1000 }
                // prepareTranscode runs before util.enqueueTranscode, the order both tests use.
                // The format argument sets the saved extension, so voice.mp3 is saved as
                // voice.m4a.
                prepareTranscode()
                util.enqueueTranscode(this, "m4a")
            }
        }) { fragment<MediaTranscodeFragment>(R.id.audio_clip_media_transcode) }
        // Finishing the activity is the signal that the result was handed back. The wait uses
        // idleUntil's default 30 s.
        assertTrue(ToolHost.idleUntil { activity.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val uri = shadowOf(activity).resultIntent.data!!
        assertTrue(uri.toString().startsWith("content://media/"))
        // The saved file keeps the input's base name under external storage's Music/Editor folder
        // and must not be empty.
        assertTrue(File(File(android.os.Environment.getExternalStorageDirectory(), "Music/Editor"), "voice.m4a").length() > 0)
    }

    @Test
    fun aDamagedInputIsCountedAsFailed() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(*Config.getRequiredPermissions())
        val good = File(app.cacheDir, "good.mp3")
        assertEquals(0, ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=d=1", good.path).start().waitFor())
        // bad.mp3 holds plain text but is given the same audio mime type as the valid file.
        val bad = File(app.cacheDir, "bad.mp3").apply { writeText("not a sound") }
        lateinit var state: TranscodeState
        val (activity, _) = ToolHost.launch(R.id.media_2_list_media_transcode, { host ->
            state = ViewModelProvider(host)[TranscodeState::class.java].apply {
                transcodeActionFlag = 12800
                selectedItems.value = listOf(good, bad).map { MediaItem(it.path, "audio/mpeg", Uri.fromFile(it), 1000, 0, it.length(), 1) }
                prepareTranscode()
                util.enqueueTranscode(this, "wav")
            }
        }) { fragment<MediaTranscodeFragment>(R.id.media_2_list_media_transcode) }
        // The wait ends once every input has been counted as either saved or failed, i.e. 1 + 1 =
        // 2.
        assertTrue(ToolHost.idleUntil { state.results.value!!.size + state.failedItems.value!!.size == 2 })
        assertEquals(listOf(bad.path), state.failedItems.value!!.map { it.path })
        // With one input saved and one failed, the progress label must end in " 1/1".
        assertTrue(activity.findViewById<TextView>(R.id.progress_text).text.endsWith(" 1/1"))
    }
}
