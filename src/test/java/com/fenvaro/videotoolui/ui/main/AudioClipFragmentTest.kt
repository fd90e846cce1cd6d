/*
 * Under a German locale, the clip editor's confirm menu action must bring up a name dialog.
 * Entering a name and pressing the positive button moves to the transcode screen and leaves one
 * result saved under Music/Editor with that name. A second test checks that showing the name
 * dialog keeps an output format that was already chosen.
 */
package com.fenvaro.videotoolui.ui.main

import android.net.Uri
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.fragment
import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolbase.data.MediaItem
import com.fenvaro.videotoolui.R
import com.fenvaro.videotoolui.ui.dialog.ConfirmDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import viewmodel.TranscodeState
import java.io.File

/** Audio clip: the editor's confirm asks for a name, then the clip is transcoded and saved (on a German phone: 0,5 is no time for ffmpeg). */
@RunWith(RobolectricTestRunner::class)
class AudioClipFragmentTest {
    @Test
    @org.robolectric.annotation.Config(qualifiers = "de")
    fun confirmSavesTheClipUnderTheGivenName() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(*Config.getRequiredPermissions())
        val mp3 = File(app.cacheDir, "song.mp3")
        // Generates a 3 s sine tone as the input file.
        assertEquals(0, ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=d=3", mp3.path).start().waitFor())
        lateinit var state: TranscodeState
        // The first lambda sets up the view model on the host before the fragments run, so the
        // editor starts with the file already selected.
        val (activity, host) = ToolHost.launch(R.id.audio_clip_audio_edit, { h ->
            state = ViewModelProvider(h)[TranscodeState::class.java].apply {
                transcodeActionFlag = 12801
                // Duration 3000 is the 3 s tone in milliseconds.
                selectedItems.value = listOf(MediaItem(mp3.path, "audio/mpeg", Uri.fromFile(mp3), 3000, 0, mp3.length(), 1))
            }
        }) {
            fragment<AudioClipFragment>(R.id.audio_clip_audio_edit)
            fragment<MediaTranscodeFragment>(R.id.audio_clip_media_transcode)
        }
        // The condition is never true, so this idles for the whole span and lets the editor
        // settle.
        ToolHost.idleUntil(5) { false }
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_confirm, 0)
        // The dialog appears only after the loopers run.
        ToolHost.idleUntil(5) { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<android.widget.EditText>(R.id.file_name_edit).setText("ringtone")
        dialog.findViewById<Button>(R.id.positive_button).performClick()
        // The loopers run until the transcode has produced a result.
        assertTrue(ToolHost.idleUntil { state.results.value!!.isNotEmpty() })
        assertEquals(R.id.audio_clip_media_transcode, host.navController.currentDestination!!.id)
        // The given name, with the mp3 extension added.
        assertTrue(state.results.value!!.single().path.endsWith("/Music/Editor/ringtone.mp3"))
    }

    @Test
    fun theNameDialogKeepsTheFormatAlreadyChosen() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val state = TranscodeState().apply { outputFormat = "wav" }
        // Built with only the state and the activity; the other arguments are null.
        ConfirmDialog(state, null, activity, null).show()
        ShadowLooper.idleMainLooper()
        assertEquals("wav", state.outputFormat)
    }
}
