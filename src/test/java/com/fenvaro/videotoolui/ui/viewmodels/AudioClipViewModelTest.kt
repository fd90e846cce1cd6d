/*
 * Checks AudioClipViewModel.loadWaveImage on a 2 s tone. A RangeSingleThumbView measured at
 * 800x120 asks for the waveform in colour "#ff00ff00", and the callback sets locked. A loop pumps
 * the main looper for up to 30 s until locked is set. The test then takes the single png in the
 * cache folder and reads its centre pixel through ffmpeg.
 */
package com.fenvaro.videotoolui.ui.viewmodels

import android.os.Looper
import android.view.View
import com.fenvaro.timeline.rangeview.RangeSingleThumbView
import com.fenvaro.videotoolbase.data.MediaItem
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The audio clip screen's waveform: drawn by ffmpeg in the colour asked for, then shown. */
@RunWith(RobolectricTestRunner::class)
class AudioClipViewModelTest {
    @Test
    fun waveformIsDrawnInTheGivenColour() {
        val app = RuntimeEnvironment.getApplication()
        val mp3 = File(app.cacheDir, "tone.mp3")
        assertEquals(0, ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=d=2", mp3.path).start().waitFor())
        val vm = AudioClipViewModel(app)
        vm.mediaItemData.value = MediaItem(mp3.path, "audio/mpeg", Uri.fromFile(mp3), 2000, 0, mp3.length(), 1)
        var locked = false
        // The view is measured and laid out at 800x120 so it has a real size before the waveform
        // is drawn for it.
        val view = RangeSingleThumbView(app).apply {
            measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY))
            layout(0, 0, 800, 120)
        }
        vm.loadWaveImage(view, "#ff00ff00") { locked = true }
        val end = System.currentTimeMillis() + 30_000
        while (!locked && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(locked)
        // single() throws unless exactly one png is in the cache folder.
        val png = app.cacheDir.listFiles()!!.single { it.name.endsWith(".png") }
        // ffmpeg crops a 1x1 area at (iw/2, ih/2) and writes it as rgb24, which gives three bytes.
        val pixel = ProcessBuilder("ffmpeg", "-v", "error", "-i", png.path, "-vf", "crop=1:1:iw/2:ih/2", "-f", "rawvideo", "-pix_fmt", "rgb24", "-")
            .start().inputStream.readBytes()
        // Masking with 0xff turns the signed bytes into 0..255. "#ff00ff00" read as Android's
        // #AARRGGBB is opaque green, i.e. (0, 255, 0).
        assertEquals(listOf(0, 255, 0), pixel.map { it.toInt() and 0xff })
    }
}
