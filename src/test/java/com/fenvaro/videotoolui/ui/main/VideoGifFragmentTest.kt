/*
 * Tests of VideoGifFragment as the graph's start, with MediaTranscodeFragment as the next
 * destination. edit makes a 2 s 160x120 clip with a sine track and seeds TranscodeState with the
 * tool code, the external flag and one VideoItem adjusted by change. It optionally drags the
 * range, types the title, fires the toolbar's confirm action and waits for the results. The saved
 * files are checked with ffprobe for frame size and duration.
 */
package com.fenvaro.videotoolui.ui.main

import android.net.Uri
import android.widget.EditText
import android.widget.SeekBar
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.fragment
import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolbase.data.MediaItem
import com.fenvaro.videotoolbase.data.VideoItem
import com.fenvaro.videotoolui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import util.VideoSize
import viewmodel.TranscodeState
import java.io.File

/** The video editor screen: confirm transcodes the edited video with its tool and saves the result. */
@RunWith(RobolectricTestRunner::class)
class VideoGifFragmentTest {
    private fun edit(tool: Int, name: String, external: Boolean = false, range: Pair<Long, Long>? = null, change: (VideoItem) -> Unit = {}): List<MediaItem> {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(*Config.getRequiredPermissions())
        val mp4 = File(app.cacheDir, "movie.mp4")
        // The video and audio lavfi sources each last 2 s, and -shortest ends the file when the
        // first of them runs out.
        assertEquals(0, ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=s=160x120:d=2:r=10", "-f", "lavfi", "-i",
            "sine=d=2", "-pix_fmt", "yuv420p", "-shortest", mp4.path).start().waitFor())
        lateinit var state: TranscodeState
        val (activity, _) = ToolHost.launch(R.id.video_clip_video_edit, { h ->
            state = ViewModelProvider(h)[TranscodeState::class.java].apply {
                transcodeActionFlag = tool
                isExternalLaunch = external
                selectedItems.value = listOf(VideoItem(mp4.path, "video/mp4", Uri.fromFile(mp4), 2000, 0, mp4.length(), 0, VideoSize(160, 120)).also(change))
            }
        }) {
            fragment<VideoGifFragment>(R.id.video_clip_video_edit)
            fragment<MediaTranscodeFragment>(R.id.video_clip_media_transcode)
        }
        // This is a fixed 3 s of looper pumping so the editor can load the clip before handles are
        // dragged or the title is typed.
        ToolHost.idleUntil(3) { false }
        // The range handles are only dragged when a range is given; otherwise the editor's own
        // range is used.
        range?.let { ToolHost.dragRange(activity, it.first, it.second) }
        // The typed title becomes the saved base name, so "loop" is saved as loop.gif.
        activity.findViewById<EditText>(R.id.gif_title_edit).setText(name)
        // Running the confirm menu action has the same effect as tapping it in the toolbar.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_confirm, 0)
        assertTrue(ToolHost.idleUntil { state.results.value!!.isNotEmpty() })
        return state.results.value!!
    }

    @Test
    fun gifToolSavesTheDraggedRangeAsAnAnimatedGif() {
        // Dragging to 1000..2000 ms of the 2 s clip leaves 1 s, shown as "00:01" and probed as 1.0
        // s within 0.15.
        val gif = edit(12551, "loop", range = 1000L to 2000L).single()
        assertTrue(gif.path.endsWith("/Pictures/Editor/loop.gif"))
        assertEquals("00:01", gif.durationText())
        // The first six bytes of the file must spell the GIF89a header.
        assertTrue(File(gif.path).readBytes().copyOf(6).decodeToString() == "GIF89a")
        assertEquals(1.0, probe(gif.path, "format=duration").toDouble(), 0.15)
    }

    @Test
    fun videoToAudioSavesTheSoundTrack() {
        // With the external flag set, the sound track is saved as track.mp3 under Music/Editor and
        // must not be empty.
        val sound = edit(12804, "track", external = true).single()
        assertTrue(sound.path.endsWith("/Music/Editor/track.mp3") && File(sound.path).length() > 0)
    }

    /**
     * The probe reads the first video stream, with entry chosen as either format=duration or
     * stream=width,height.
     */
    private fun probe(path: String, entry: String) = ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", entry,
        "-of", "csv=p=0", path).start().inputStream.bufferedReader().readText().trim()

    @Test
    fun singleVideoToolsWriteTheirVideos() {
        // A 90 degree rotation swaps 160x120 to 120x160, and the horizontal flip leaves the size
        // as it is.
        val turned = edit(12552, "turned") { it.rotation = 90; it.flipHorizontal = true }.single()
        assertEquals("120,160", probe(turned.path, "stream=width,height"))
        val back = edit(12553, "back").single()
        assertTrue(back.path.endsWith("/Movies/Editor/back.mp4") && File(back.path).length() > 0)
        // Speed 2 halves the 2 s clip to 1 s, checked within 0.25, and the target size gives 80x60
        // frames.
        val fast = edit(12545, "fast") { it.speed = 2f; it.targetSize = VideoSize(80, 60) }.single()
        assertEquals("80,60", probe(fast.path, "stream=width,height"))
        assertEquals(1.0, probe(fast.path, "format=duration").toDouble(), 0.25)
    }

    @Test
    fun touchingTheScaleBarKeepsTheStoredScale() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(*Config.getRequiredPermissions())
        val mp4 = File(app.cacheDir, "half.mp4")
        assertEquals(0, ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=s=160x120:d=1:r=10", "-pix_fmt", "yuv420p", mp4.path)
            .start().waitFor())
        lateinit var state: TranscodeState
        val (activity, _) = ToolHost.launch(R.id.video_clip_video_edit, { h ->
            state = ViewModelProvider(h)[TranscodeState::class.java].apply {
                transcodeActionFlag = 12551
                scale.value = 0.5f
                selectedItems.value = listOf(VideoItem(mp4.path, "video/mp4", Uri.fromFile(mp4), 1000, 0, mp4.length(), 0, VideoSize(160, 120)))
            }
        }) { fragment<VideoGifFragment>(R.id.video_clip_video_edit) }
        ToolHost.idleUntil(3) { false }
        val bar = activity.findViewById<SeekBar>(R.id.scale_seek_bar)
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        assertEquals(0.5f, state.scale.value!!, 0.001f)
    }
}
