package com.fenvaro.videotoolui.ui.main

import android.net.Uri
import android.widget.Button
import android.widget.EditText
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
import org.robolectric.shadows.ShadowDialog
import viewmodel.TranscodeState
import java.io.File

/** The selected list: mixing asks for the output's name, then one mixed file is saved in the chosen format. */
@RunWith(RobolectricTestRunner::class)
class MediaListFragmentTest {
    @Test
    fun mixSavesOneNamedFileInTheChosenFormat() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(*Config.getRequiredPermissions())
        val inputs = listOf(1, 2).map { s ->
            val f = File(app.cacheDir, "tone$s.mp3")
            assertEquals(0, ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=f=${300 * s}:d=$s", f.path).start().waitFor())
            MediaItem(f.path, "audio/mpeg", Uri.fromFile(f), s * 1000L, 0, f.length(), 1)
        }
        lateinit var state: TranscodeState
        val (activity, _) = ToolHost.launch(R.id.audio_concat_media_list, { h ->
            state = ViewModelProvider(h)[TranscodeState::class.java].apply {
                transcodeActionFlag = 12803
                selectedItems.value = inputs
            }
        }) {
            fragment<MediaListFragment>(R.id.audio_concat_media_list)
            fragment<MediaTranscodeFragment>(R.id.audio_concat_media_transcode)
        }
        ToolHost.idleUntil(2) { false }
        val formats = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.media_grid)
        formats.measure(0, 0); formats.layout(0, 0, 1000, 200)
        formats.findViewHolderForAdapterPosition(Config.audioFormats().indexOf("wav"))!!.itemView.performClick()
        activity.findViewById<Button>(R.id.selected_list_media_output_confirm).performClick()
        ToolHost.idleUntil(2) { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.file_name_edit).setText("duet")
        dialog.findViewById<Button>(R.id.positive_button).performClick()
        assertTrue(ToolHost.idleUntil { state.results.value!!.isNotEmpty() })
        assertTrue(state.results.value!!.single().path.endsWith("/Music/Editor/duet.wav"))
    }
}
