package com.fenvaro.videotoolui

import android.content.Intent
import android.preference.PreferenceManager
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolui.ui.main.ToolHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.PromotionServer
import viewmodel.TranscodeState
import java.io.File

/** Audio clip, started with a file path: the clip editor opens on that audio. */
@RunWith(RobolectricTestRunner::class)
class AudioClipActivityTest {
    @Test
    fun mediaPathOpensTheClipEditorOnThatAudio() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(*Config.getRequiredPermissions())
        val server = PromotionServer().apply { start() }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("promotion_server", server.url).commit()
        val mp3 = File(app.cacheDir, "tone.mp3")
        assertEquals(0, ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=d=2", mp3.path).start().waitFor())
        val intent = Intent(app, AudioClipActivity::class.java).putExtra("media_path", mp3.path)
        val activity = Robolectric.buildActivity(AudioClipActivity::class.java, intent).setup().get()
        val state = ViewModelProvider(activity)[TranscodeState::class.java]
        assertTrue(ToolHost.idleUntil { state.selectedItem.value != null })
        assertEquals(mp3.path, state.selectedItem.value!!.path)
        val host = activity.supportFragmentManager.findFragmentById(R.id.audio_clip_host_fragment) as NavHostFragment
        assertEquals(R.id.audio_clip_audio_edit, host.navController.currentDestination!!.id)
        server.stop()
    }
}
