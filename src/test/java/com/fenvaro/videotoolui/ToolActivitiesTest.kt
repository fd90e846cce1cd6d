/*
 * Each test builds a real media file with the ffmpeg command line, which must be on the path, and
 * opens one tool activity on it with a VIEW intent. The shared open helper checks that the
 * manifest lets the activity receive that intent. It then checks that the TranscodeState view
 * model picks up the file, that the nav host sits at the editor destination, and that an optional
 * screen check holds. The last test opens VideoClipActivity on a content uri from a fake media
 * store instead of a file.
 */
package com.fenvaro.videotoolui

import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolui.ui.main.ToolHost
import device.FakeMediaStore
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

/** Each tool screen, chosen for a file of its type (VIEW) as another app or home's Edit chooser offers it: its editor opens on that file. */
@RunWith(RobolectricTestRunner::class)
class ToolActivitiesTest {
    private fun open(activityClass: Class<out AppCompatActivity>, name: String, source: String, host: Int, editor: Int, type: String = "video/mp4", shows: (AppCompatActivity) -> Boolean = { true }) {
        val app = RuntimeEnvironment.getApplication()
        // The tools need all their required permissions before they can read the file.
        shadowOf(app).grantPermissions(*Config.getRequiredPermissions())
        val server = PromotionServer().apply { start() }
        // Points the promotion server preference at the local server.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("promotion_server", server.url).commit()
        val file = File(app.cacheDir, name)
        // The lavfi input makes ffmpeg generate the source, such as a 2 s sine tone or a 160x120
        // test pattern at 10 frames per second. Exit code 0 means the file was written.
        assertEquals(0, ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", source, file.path).start().waitFor())
        // Another app (or home's Edit chooser) offers the file to every screen that views its type.
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type)
        // Resolves the implicit intent first, so the test fails if the manifest's filters stop
        // matching this type.
        assertTrue(app.packageManager.queryIntentActivities(intent, 0).any { it.activityInfo.name == activityClass.name })
        // Pins the intent to the activity under test only after the match check.
        intent.setClass(app, activityClass)
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        val state = ViewModelProvider(activity)[TranscodeState::class.java]
        // The item is set only after the loopers run, so idleUntil runs them until it appears.
        assertTrue(ToolHost.idleUntil { state.selectedItem.value != null })
        assertEquals(file.path, state.selectedItem.value!!.path)
        val navHost = activity.supportFragmentManager.findFragmentById(host) as NavHostFragment
        // The nav graph must start on the editor, not on a picker.
        assertEquals(editor, navHost.navController.currentDestination!!.id)
        assertTrue(ToolHost.idleUntil(5) { shows(activity) })
        server.stop()
    }

    @Test
    fun audioClipOpensTheClipEditorOnItsAudio() =
        open(AudioClipActivity::class.java, "tone.mp3", "sine=d=2", R.id.audio_clip_host_fragment, R.id.audio_clip_audio_edit, "audio/mpeg") {
            // The title shows the file name without its extension.
            it.findViewById<TextView>(R.id.tv_title).text.toString() == "tone"
        }

    @Test
    fun videoGifOpensTheGifEditorOnItsVideo() =
        open(VideoGifActivity::class.java, "movie.mp4", "testsrc=s=160x120:d=2:r=10", R.id.video_gif_host_fragment, R.id.navigation_video_gif)

    @Test
    fun videoClipOpensTheVideoEditorOnItsVideo() =
        open(VideoClipActivity::class.java, "clip.mp4", "testsrc=s=160x120:d=2:r=10", R.id.video_clip_host_fragment, R.id.video_clip_video_edit)

    @Test
    fun videoClipKeepsTheUriOfAStoreVideo() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(*Config.getRequiredPermissions())
        FakeMediaStore.install().add(7, image = false)
        // A content uri ending in 7, the id of the entry the fake store holds.
        val uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 7)
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4").setClass(app, VideoClipActivity::class.java)
        val activity = Robolectric.buildActivity(VideoClipActivity::class.java, intent).setup().get()
        val state = ViewModelProvider(activity)[TranscodeState::class.java]
        assertTrue(ToolHost.idleUntil { state.selectedItem.value != null })
        // The selected item keeps that content uri, not a file uri built from a path.
        assertEquals(uri, state.selectedItem.value!!.uri)
    }
}
