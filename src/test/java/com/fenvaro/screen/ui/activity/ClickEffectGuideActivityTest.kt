/*
 * Builds ClickEffectGuideActivity and checks three things in order. First, the first Lottie view
 * loads its composition and is sized from the screen width. Second, one instruction line is joined
 * from three strings. Third, each operation row folds its section open and shut. The back icon
 * ends the activity.
 */
package com.fenvaro.screen.ui.activity

import android.os.Looper
import android.view.View
import android.widget.TextView
import app.util2.AndroidUtils
import com.airbnb.lottie.LottieAnimationView
import com.fenvaro.screen.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The click-effect guide: its tap animations, the two folding sections and the back button. */
@RunWith(RobolectricTestRunner::class)
class ClickEffectGuideActivityTest {

    @Test
    fun guideShowsItsAnimationsFoldsItsSectionsAndCloses() {
        val guide = Robolectric.buildActivity(ClickEffectGuideActivity::class.java).setup().get()
        val first = guide.findViewById<LottieAnimationView>(R.id.show_touch_lottie_view_one)
        // Lottie loads compositions asynchronously, so this idles and sleeps up to 100 × 20 ms.
        // return@repeat ends only the current pass, so once loaded the remaining passes idle
        // without sleeping.
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); if (first.composition != null) return@repeat; Thread.sleep(20) }
        assertNotNull(first.composition)
        // The first animation spans the screen less the margin, in its 63:26 shape.
        val width = AndroidUtils.getScreenWidth() - guide.resources.getDimensionPixelSize(R.dimen.show_touch_margin_thirty_two)
        assertEquals(width, first.layoutParams.width)
        // Integer division keeps the 63:26 shape. For example, a width of 1016 gives 1016 × 26 /
        // 63 = 419.
        assertEquals(width * 26 / 63, first.layoutParams.height)

        val pixel = guide.findViewById<TextView>(R.id.click_effect_tv_pixel_operation).text.toString()
        // The expected text joins the three strings in this order with " > " between them.
        assertEquals(listOf(R.string.oo, R.string.about_phone, R.string.build_number).joinToString(" > ") { guide.getString(it) }, pixel)
        for ((row, section) in listOf(R.id.show_touch_ll_operation_one to R.id.show_touch_ll_show_one,
                R.id.show_touch_ll_operation_two to R.id.show_touch_ll_show_two)) {
            // The first click opens the section and the second closes it again, for each row and
            // section pair.
            guide.findViewById<View>(row).performClick()
            assertEquals(View.VISIBLE, guide.findViewById<View>(section).visibility)
            guide.findViewById<View>(row).performClick()
            assertEquals(View.GONE, guide.findViewById<View>(section).visibility)
        }
        guide.findViewById<View>(R.id.click_effect_iv_back).performClick()
        assertTrue(guide.isFinishing)
    }
}
