package com.fenvaro.videotoolui.ui.main

import android.Manifest
import android.app.Activity
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.commitNow
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.createGraph
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.fragment
import com.fenvaro.videotoolbase.data.MediaItem
import com.fenvaro.videotoolui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import viewmodel.TranscodeState
import java.io.File

/** The batch transcode screen runs the session's tool and hands the saved result back to the caller. */
@RunWith(RobolectricTestRunner::class)
class MediaTranscodeFragmentTest {
    class Host : AppCompatActivity() {
        override fun onCreate(savedInstanceState: android.os.Bundle?) {
            setTheme(com.fenvaro.screen.ui.R.style.AppTheme)
            super.onCreate(savedInstanceState)
            setContentView(android.widget.FrameLayout(this).apply { id = android.R.id.content + 1 })
        }
    }

    @Test
    fun audioClipAskedForResultFinishesWithTheSavedUri() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(*com.fenvaro.videotoolbase.Config.getRequiredPermissions())
        val mp3 = File(app.cacheDir, "voice.mp3")
        assertEquals(0, ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=d=2", mp3.path).start().waitFor())
        val controller = Robolectric.buildActivity(Host::class.java).create()
        val activity = controller.get()
        ViewModelProvider(activity)[TranscodeState::class.java].apply {
            transcodeActionFlag = 12801
            specialTranscodeActionFlag = 1
            selectedItem.value = MediaItem(mp3.path, "audio/mpeg", Uri.fromFile(mp3), 2000, 0, mp3.length(), 1).apply { endTime = 1000 }
            prepareTranscode()
            util.enqueueTranscode(this, "m4a")
        }
        val host = NavHostFragment()
        activity.supportFragmentManager.commitNow { add(android.R.id.content + 1, host) }
        host.navController.graph = host.navController.createGraph(startDestination = R.id.audio_clip_media_transcode) {
            fragment<MediaTranscodeFragment>(R.id.audio_clip_media_transcode)
        }
        controller.start().resume()
        val end = System.currentTimeMillis() + 30_000
        while (!activity.isFinishing && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val uri = shadowOf(activity).resultIntent.data!!
        assertTrue(uri.toString().startsWith("content://media/"))
        assertTrue(File(File(android.os.Environment.getExternalStorageDirectory(), "Music/Editor"), "voice.m4a").length() > 0)
    }
}
