/*
 * Drives MediaTranscodeViewModel without any UI. Helpers make test clips and tones with ffmpeg in
 * the cache folder's src directory. run builds a fresh TranscodeState with the items and output
 * name and registers a listener that only records the finish. It then calls transcodeMedia and
 * pumps the main looper for up to 60 s. Tests check saved paths, media content URIs and durations
 * probed with ffprobe.
 */
package com.fenvaro.videotoolui.ui.viewmodels

import android.net.Uri
import android.os.Looper
import com.fenvaro.videotoolbase.data.MediaItem
import com.fenvaro.videotoolbase.data.MediaStatus
import com.fenvaro.videotoolbase.data.VideoItem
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

/** Batch transcodes of each tool family through the view model, written by ffmpeg and saved. */
@RunWith(RobolectricTestRunner::class)
class MediaTranscodeViewModelTest {
    /**
     * The src folder is created in the cache directory when the test instance is built, before any
     * helper writes into it.
     */
    private val dir = File(RuntimeEnvironment.getApplication().cacheDir, "src").apply { mkdirs() }

    /** A [seconds] long 160x120 clip with a tone, made by ffmpeg's test sources. */
    private fun video(name: String, seconds: Int = 2): VideoItem {
        val f = File(dir, "$name.mp4")
        ffmpeg("-f", "lavfi", "-i", "testsrc=s=160x120:d=$seconds:r=10", "-f", "lavfi", "-i", "sine=d=$seconds",
            "-pix_fmt", "yuv420p", "-shortest", f.path)
        // The file's lastModified and length are read after ffmpeg has finished, so they describe
        // the written file.
        return VideoItem(f.path, "video/mp4", Uri.fromFile(f), seconds * 1000L, f.lastModified(), f.length(), 0, VideoSize(160, 120))
    }

    private fun audio(name: String, seconds: Int = 2): MediaItem {
        val f = File(dir, "$name.mp3")
        ffmpeg("-f", "lavfi", "-i", "sine=f=440:d=$seconds", f.path)
        return MediaItem(f.path, "audio/mpeg", Uri.fromFile(f), seconds * 1000L, f.lastModified(), f.length(), 1)
    }

    private fun ffmpeg(vararg args: String) {
        // inheritIO sends ffmpeg's error output to the test log, and a non-zero exit fails the
        // test.
        assertEquals(0, ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y") + args).inheritIO().start().waitFor())
    }

    private fun durationMs(path: String): Long {
        val p = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path).start()
        // The seconds are converted to milliseconds and truncated, e.g. "1.002000" gives 1002.
        return (p.inputStream.bufferedReader().readText().trim().toDouble() * 1000).toLong()
    }

    /** Runs tool [code] on [items] and returns the saved results once the run has finished. */
    private fun run(code: Int, items: List<MediaItem>, single: MediaItem? = null, name: String? = null): List<MediaItem> {
        val vm = MediaTranscodeViewModel(RuntimeEnvironment.getApplication())
        // The output name is null for unnamed runs and "joined" for the splice.
        val state = TranscodeState().apply { this.items = items.toMutableList(); setOutputName(name) }
        // The single item is null except in the splice test.
        vm.mediaItem = single
        var finished = false
        vm.addListener(object : MediaTranscodeViewModel.TranscodeListener {
            override fun onTranscodeFinished() { finished = true }
            // Reporting never cancelled lets the run go through every item.
            override fun isCancelled() = false
            override fun onItemStarted(index: Int, mediaItem: MediaItem) {}
            override fun onItemProgress(index: Int, mediaItem: MediaItem, progress: Float) {}
            override fun onItemTranscoded(index: Int, originItem: MediaItem, savedItem: MediaItem) {}
            override fun onItemError(index: Int, mediaItem: MediaItem) {}
            override fun onItemFinished(index: Int, mediaItem: MediaItem) {}
        })
        vm.transcodeMedia(code, state)
        val end = System.currentTimeMillis() + 60_000
        while (!finished && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("run of $code finished", finished)
        // After the finish callback, the state must no longer report itself as transcoding.
        assertTrue(!state.transcoding)
        return state.results.value!!
    }

    @Test
    fun audioClipCutsRangeWithVolumeAndFades() {
        // The range 1000..2000 ms of a 3 s tone should give 1000 ms, within 100. Volume and fades
        // are set but not measured.
        val source = audio("tone", 3).apply { startTime = 1000; endTime = 2000; volume = 0.5f; fadeIn = 0.2f; fadeOut = 0.2f }
        val saved = run(12801, listOf(source)).single()
        assertTrue(saved.uri.toString().startsWith("content://media/"))
        assertTrue(saved.path.endsWith("/Music/Editor/tone.mp3"))
        assertEquals(1000.0, durationMs(saved.path).toDouble(), 100.0)
        // The source item's own status must be FINISH after the run, not only the saved copy's.
        assertEquals(MediaStatus.FINISH, source.status)
    }

    @Test
    fun videoToolsWriteVideoGifAndAudio() {
        // The range 500..2500 ms is 2000 ms, and at speed 2 that gives 1000 ms, within 250.
        val clip = video("clip", 3).apply { startTime = 500; endTime = 2500; speed = 2f; targetSize = VideoSize(80, 60) }
        val cut = run(12545, listOf(clip)).single() as VideoItem
        assertTrue(cut.path.endsWith("/Movies/Editor/clip.mp4"))
        assertEquals(1000.0, durationMs(cut.path).toDouble(), 250.0)

        // The gif run sets fps 5 and gifSettings 80x60 but only checks that a non-empty anim.gif
        // was saved under Pictures/Editor.
        val gif = run(12551, listOf(video("anim").apply { fps = 5; gifSettings = VideoSize(80, 60) })).single()
        assertTrue(gif.path.endsWith("/Pictures/Editor/anim.gif") && File(gif.path).length() > 0)

        // The sound track of a 2 s clip should last 2000 ms, within 150.
        val sound = run(12804, listOf(video("sound"))).single()
        assertTrue(sound.path.endsWith("/Music/Editor/sound.mp3"))
        assertEquals(2000.0, durationMs(sound.path).toDouble(), 150.0)
    }

    @Test
    fun spliceJoinsInputsIntoOneNamedResult() {
        // An empty MediaItem is passed as single, and run hands it to vm.mediaItem.
        val out = MediaItem("", "audio/mpeg", Uri.EMPTY, 0, 0, 0, 1)
        // A 1 s tone and a 2 s clip join to 3000 ms. The result is saved as joined.mp3 under
        // Music/Editor even though one input is a video.
        val saved = run(12802, listOf(audio("a", 1), video("b", 2)), out, "joined").single()
        assertTrue(saved.path.endsWith("/Music/Editor/joined.mp3"))
        assertEquals(3000.0, durationMs(saved.path).toDouble(), 150.0)
    }
}
