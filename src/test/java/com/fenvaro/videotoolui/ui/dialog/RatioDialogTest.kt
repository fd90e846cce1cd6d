/*
 * Checks RatioDialog.buildSizeList for a 1280x720 source. The source size comes first, then the
 * smaller common sizes in descending order, each shown by displayText as width x height.
 */
package com.fenvaro.videotoolui.ui.dialog

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import util.VideoSize

/** The output sizes offered for a video: its own, then the common sizes smaller than it. */
@RunWith(RobolectricTestRunner::class)
class RatioDialogTest {
    @Test
    fun offersTheSourceSizeAndTheSmallerCommonSizes() {
        val app = RuntimeEnvironment.getApplication()
        val hd = VideoSize(1280, 720)
        assertEquals(listOf("1280x720", "854x480", "640x360", "426x240"),
            RatioDialog(app, hd, hd, null).buildSizeList(app, hd).map { it.displayText() })
    }
}
