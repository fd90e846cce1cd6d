/*
 * Two runs of EditActivity, configured only by intent extras: video_uri, edit_action and nav_graph
 * pick the input and the tool graph. The clip test makes a real two-second MP4 with the ffmpeg
 * command line. It registers the file's duration and size with ShadowMediaMetadataRetriever, since
 * that retriever returns only registered values. It then waits for the toolbar, names the clip,
 * confirms, and waits for TranscodeState to hold a result. The audio test inserts one audio row
 * and waits for MediaExploreViewModel to list only audio.
 */
package com.fenvaro.screen.ui.activity

import android.content.ContentValues
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolbase.data.MediaExploreViewModel
import com.fenvaro.videotoolui.R
import com.fenvaro.videotoolui.ui.main.ToolHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import viewmodel.TranscodeState
import java.io.File

/** The tools' host: opened with a video, its graph and the clip tool, it cuts the video and saves the clip; an audio tool's picker lists audio. */
@RunWith(RobolectricTestRunner::class)
class EditActivityTest {
    @Test
    fun clipToolCutsTheVideoItWasOpenedWith() {
        val app = RuntimeEnvironment.getApplication()
        // The required permissions are granted first, so the activity can reach the media.
        shadowOf(app).grantPermissions(*Config.getRequiredPermissions())
        val mp4 = File(app.cacheDir, "holiday.mp4")
        // ProcessBuilder looks ffmpeg up on PATH. The filter draws a 160x120 test pattern at 10
        // fps for 2 s, and exit code 0 means the file was written.
        assertEquals(0, ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=s=160x120:d=2:r=10", "-pix_fmt", "yuv420p", mp4.path)
            .start().waitFor())
        // These values match what ffmpeg produced: 2000 ms, 160 wide and 120 high.
        ShadowMediaMetadataRetriever.addMetadata(mp4.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
        ShadowMediaMetadataRetriever.addMetadata(mp4.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160")
        ShadowMediaMetadataRetriever.addMetadata(mp4.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120")
        val intent = Intent(app, EditActivity::class.java)
            .putExtra("video_uri", Uri.fromFile(mp4).toString())
            .putExtra("edit_action", 12545)
            .putExtra("nav_graph", R.xml.nav_video_clip)
        val activity = Robolectric.buildActivity(EditActivity::class.java, intent).setup().get()
        // ViewModelProvider on the activity returns the instance kept in its ViewModelStore, so
        // this is the state the tool writes its results to.
        val state = ViewModelProvider(activity)[TranscodeState::class.java]
        assertTrue(ToolHost.idleUntil(10) { activity.findViewById<Toolbar>(R.id.toolbar) != null })
        // The title "best" becomes the output file name, best.mp4.
        activity.findViewById<EditText>(R.id.gif_title_edit).setText("best")
        // performIdentifierAction triggers the confirm item as if it were tapped.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_confirm, 0)
        assertTrue(ToolHost.idleUntil { !state.results.value.isNullOrEmpty() })
        // Exactly one result, saved under Movies/Editor with the chosen name.
        assertTrue(state.results.value!!.single().path.endsWith("/Movies/Editor/best.mp4"))
    }

    @Test
    fun audioToolPickerListsTheAudio() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(*Config.getRequiredPermissions())
        // One audio row, bass.mp3 in Music/, typed audio/mpeg.
        app.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "bass.mp3"); put(MediaStore.MediaColumns.RELATIVE_PATH, "Music/"); put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg")
        })
        val activity = Robolectric.buildActivity(EditActivity::class.java, Intent(app, EditActivity::class.java)
            .putExtra("edit_action", 12802).putExtra("nav_graph", R.xml.nav_media_edit)).setup().get()
        val explore = ViewModelProvider(activity)[MediaExploreViewModel::class.java]
        // The list must be non-empty so that all() cannot pass on an empty list, and every uri
        // must sit in the audio collection.
        assertTrue(ToolHost.idleUntil(5) { explore.allMediaList.isNotEmpty() && explore.allMediaList.all { "/audio/" in it.uri.toString() } })
    }
}
