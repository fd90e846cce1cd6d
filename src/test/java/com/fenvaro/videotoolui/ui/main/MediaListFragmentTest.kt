/*
 * Robolectric tests that drive MediaListFragment inside a ToolHost. Each helper makes real media
 * with the ffmpeg command line and seeds the activity's TranscodeState before the navigation graph
 * exists. It then taps one option in a grid and the confirm button, and pumps the main looper
 * until the state's results reach the expected count. Audio runs start at one of two list
 * destinations, depending on whether an output name is wanted, and only the named path shows the
 * file-name dialog. Video runs read the saved file's frame size back with ffprobe, so ffmpeg and
 * ffprobe must be on the PATH.
 */
package com.fenvaro.videotoolui.ui.main

import android.graphics.Point
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.fragment
import adapter.MediaOutputAdapter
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
import org.robolectric.shadows.ShadowDialog
import util.VideoSize
import viewmodel.TranscodeState
import java.io.File

/**
 * The selected list of the audio tools: the chosen output format, and for splicing and mixing the
 * output's name, give the saved files.
 */
@RunWith(RobolectricTestRunner::class)
class MediaListFragmentTest {
    /** Runs [tool] on a 1 s and a 2 s tone in [format], naming the output [name] when asked; the saved results. */
    private fun run(tool: Int, format: String, name: String? = null): List<MediaItem> {
        val app = RuntimeEnvironment.getApplication()
        // The shadow application reports every permission from Config.getRequiredPermissions as
        // granted, so permission checks in the screens pass.
        shadowOf(app).grantPermissions(*Config.getRequiredPermissions())
        // Two inputs, tone1.mp3 and tone2.mp3, are 1 s and 2 s long. The item gets s * 1000 as its
        // length in milliseconds, e.g. 2000 for the second tone.
        val inputs = listOf(1, 2).map { s ->
            val f = File(app.cacheDir, "tone$s.mp3")
            // This is a lavfi sine source at 300 * s Hz lasting s seconds. Asserting exit code 0
            // makes a missing or failing ffmpeg fail the test here rather than at a later, less
            // clear assertion.
            assertEquals(0, ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=f=${300 * s}:d=$s", f.path).start().waitFor())
            MediaItem(f.path, "audio/mpeg", Uri.fromFile(f), s * 1000L, 0, f.length(), 1)
        }
        // This is lateinit because it is assigned inside the prepare callback, which launch runs
        // before it returns.
        lateinit var state: TranscodeState
        // Named runs start at the audio_concat list and unnamed runs at media_2_list. Both
        // transcode destinations are registered so that either start can navigate on.
        val start = if (name == null) R.id.media_2_list_media_list else R.id.audio_concat_media_list
        val (activity, _) = ToolHost.launch(start, { h ->
            state = ViewModelProvider(h)[TranscodeState::class.java].apply {
                transcodeActionFlag = tool
                // The tool code and inputs are set before the graph is built, so the start
                // fragment sees them when it is first created.
                selectedItems.value = inputs
            }
        }) {
            fragment<MediaListFragment>(start)
            fragment<MediaTranscodeFragment>(R.id.media_2_list_media_transcode)
            fragment<MediaTranscodeFragment>(R.id.audio_concat_media_transcode)
        }
        // A done check of { false } makes idleUntil run its full 2 s, pumping the main looper so
        // the start fragment can inflate and bind. The returned false is ignored.
        ToolHost.idleUntil(2) { false }
        val formats = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.media_grid)
        // Giving the RecyclerView a 1000x200 layout makes it create view holders.
        // findViewHolderForAdapterPosition returns null for a row outside that area, and the !!
        // then throws, as it also does when indexOf finds no such format and returns -1.
        formats.measure(0, 0); formats.layout(0, 0, 1000, 200)
        formats.findViewHolderForAdapterPosition(Config.audioFormats().indexOf(format))!!.itemView.performClick()
        activity.findViewById<Button>(R.id.selected_list_media_output_confirm).performClick()
        if (name != null) {
            // The name dialog appears asynchronously after confirm, so the code waits up to 2 s
            // for it.
            ToolHost.idleUntil(2) { ShadowDialog.getLatestDialog() != null }
            val dialog = ShadowDialog.getLatestDialog()
            // The dialog arrives prefilled with the first input's base name, "tone1", before the
            // test replaces it.
            assertEquals("tone1", dialog.findViewById<EditText>(R.id.file_name_edit).text.toString())
            dialog.findViewById<EditText>(R.id.file_name_edit).setText(name)
            dialog.findViewById<Button>(R.id.positive_button).performClick()
        }
        // An unnamed run yields one result per input (2), while a named run yields one combined
        // file (1). The wait uses idleUntil's default 30 s.
        assertTrue(ToolHost.idleUntil { state.results.value!!.size == (if (name == null) 2 else 1) })
        return state.results.value!!
    }

    /**
     * ffprobe prints the container duration without a key, e.g. "3.000000", which becomes 3.0.
     */
    private fun seconds(path: String) = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path)
        .start().inputStream.bufferedReader().readText().trim().toDouble()

    @Test
    fun formatConvertsEachInput() {
        val saved = run(12800, "flac")
        // Each tone is saved separately under its own base name with the chosen extension, so the
        // sorted names are tone1.flac and tone2.flac.
        assertEquals(listOf("tone1.flac", "tone2.flac"), saved.map { File(it.path).name }.sorted())
        assertTrue(saved.all { it.path.contains("/Music/Editor/") })
    }

    @Test
    fun spliceJoinsInOrder() {
        // The joined file should last the sum of the inputs: 1 s + 2 s = 3 s, within 0.2 s.
        val joined = run(12802, "m4a", "medley").single()
        assertTrue(joined.path.endsWith("/Music/Editor/medley.m4a"))
        assertEquals(3.0, seconds(joined.path), 0.2)
    }

    @Test
    fun mixSavesOneNamedFileInTheChosenFormat() {
        // The mixed file is checked to last as long as the longer input, 2 s, within 0.2 s.
        val duet = run(12803, "wav", "duet").single()
        assertTrue(duet.path.endsWith("/Music/Editor/duet.wav"))
        assertEquals(2.0, seconds(duet.path), 0.2)
    }

    /** Runs video [tool] on a 160x120 clip after a tap on row [row] of the option grid [grid]; the saved video's size. */
    private fun runVideo(tool: Int, grid: Int, row: Int, change: (VideoItem) -> Unit = {}): Pair<MediaItem, String> {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(*Config.getRequiredPermissions())
        val mp4 = File(app.cacheDir, "wide.mp4")
        // The source is a 160x120 test pattern, 1 s long at 10 frames per second, in yuv420p.
        assertEquals(0, ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=s=160x120:d=1:r=10", "-pix_fmt", "yuv420p", mp4.path)
            .start().waitFor())
        // change lets a test set fields such as crop on the VideoItem before it goes into the
        // session.
        val video = VideoItem(mp4.path, "video/mp4", Uri.fromFile(mp4), 1000, 0, mp4.length(), 0, VideoSize(160, 120)).also(change)
        lateinit var state: TranscodeState
        // Both saved-fragment destinations are registered so that navigation after the transcode
        // has somewhere to land.
        val (activity, _) = ToolHost.launch(R.id.media_2_list_media_list, { h ->
            state = ViewModelProvider(h)[TranscodeState::class.java].apply { transcodeActionFlag = tool; selectedItems.value = listOf(video) }
        }) {
            fragment<MediaListFragment>(R.id.media_2_list_media_list)
            fragment<MediaTranscodeFragment>(R.id.media_2_list_media_transcode)
            fragment<MediaSavedFragment>(R.id.video_clip_media_saved)
            fragment<MediaSavedFragment>(R.id.media_2_list_media_saved)
        }
        ToolHost.idleUntil(2) { false }
        val options = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(grid)
        options.measure(0, 0); options.layout(0, 0, 1000, 200)
        options.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        activity.findViewById<Button>(R.id.selected_list_media_output_confirm).performClick()
        // Only one video is selected, so any non-empty result list means the run has saved its
        // output, and single() below relies on that.
        assertTrue(ToolHost.idleUntil { state.results.value!!.isNotEmpty() })
        val saved = state.results.value!!.single()
        // ffprobe prints the first video stream's size as "width,height", e.g. "80,60".
        return saved to ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height", "-of", "csv=p=0",
            saved.path).start().inputStream.bufferedReader().readText().trim()
    }

    @Test
    fun videoToolsCropResizeAndConvertWithTheChosenOption() {
        // An 80x60 crop at offset (40, 30) is the centre of the 160x120 frame, since (160 - 80) /
        // 2 = 40 and (120 - 60) / 2 = 30. The output keeps the base name "wide" with the mkv
        // extension.
        val (box, boxSize) = runVideo(12546, R.id.media_grid, Config.videoFormats().indexOf("mkv")) {
            it.cropSize = VideoSize(80, 60); it.cropOffset = Point(40, 30)
        }
        assertTrue(box.path.endsWith("/Movies/Editor/wide.mkv"))
        assertEquals("80,60", boxSize)
        // The row is found by the position of VideoSize(426, 240) in MediaOutputAdapter.items. The
        // file on disk and the item's resolution() must both report 426x240.
        val (small, resized) = runVideo(12549, R.id.output_grid, MediaOutputAdapter.items.indexOf(VideoSize(426, 240)))
        assertEquals("426,240", resized)
        assertEquals(VideoSize(426, 240), (small as VideoItem).resolution())
        // The third run only checks that a non-empty file named wide.mov was written under
        // Movies/Editor.
        val (converted, _) = runVideo(12544, R.id.media_grid, Config.videoFormats().indexOf("mov"))
        assertTrue(converted.path.endsWith("/Movies/Editor/wide.mov") && File(converted.path).length() > 0)
    }

    @Test
    fun touchingTheCompressBarKeepsTheStoredValue() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(*Config.getRequiredPermissions())
        val mp4 = File(app.cacheDir, "half.mp4")
        lateinit var state: TranscodeState
        val (activity, _) = ToolHost.launch(R.id.media_2_list_media_list, { h ->
            state = ViewModelProvider(h)[TranscodeState::class.java].apply {
                transcodeActionFlag = 12548
                progress.value = 0.5f
                selectedItems.value = listOf(VideoItem(mp4.path, "video/mp4", Uri.fromFile(mp4), 1000, 0, 0, 0, VideoSize(160, 120)))
            }
        }) { fragment<MediaListFragment>(R.id.media_2_list_media_list) }
        ToolHost.idleUntil(2) { false }
        val bar = activity.findViewById<SeekBar>(R.id.speed_seek_bar)
        // The shadow exposes the listener registered on the SeekBar, so calling
        // onStopTrackingTouch acts like lifting a finger at the bar's current position.
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        assertEquals(0.5f, state.progress.value!!, 0.001f)
    }
}
