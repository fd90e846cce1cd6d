/*
 * Walks GuideActivity's ViewPager2 through its four pages with the tvNext button and the back
 * dispatcher. It checks one text on the first and third pages, the button's last label, and the
 * hand-off to MainActivity. The page index runs 0 to 3, and back moves one page down instead of
 * leaving.
 */
package com.fenvaro.screen.ui.activity

import android.content.Intent
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.fenvaro.screen.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import net.fenvaro.android.xmlparser.application.ShellTestApplication

/** The first-run guide: four pages with their texts, back steps back, the last page starts the home screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ShellTestApplication::class)
class GuideActivityTest {

    @Test
    fun walksFourPagesThenOpensTheHomeScreen() {
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(GuideActivity::class.java, Intent(app, GuideActivity::class.java)).setup()
        val activity = controller.get()
        val pager = activity.findViewById<ViewPager2>(R.id.viewPager)
        val next = activity.findViewById<TextView>(R.id.tvNext)
        assertEquals(4, pager.adapter!!.itemCount)
        assertEquals(activity.getString(R.string.guide_first_text_1), activity.findViewById<TextView>(R.id.tvFirst).text)

        // Two taps from page 0 reach page 2.
        next.performClick()
        next.performClick()
        assertEquals(2, pager.currentItem)
        assertEquals(activity.getString(R.string.guide_second_text_3), activity.findViewById<TextView>(R.id.tvSecond).text)
        // On page 2, back goes to page 1 rather than closing the guide.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, pager.currentItem)

        // Two more taps from page 1 land on page 3, the last, where the button reads the start
        // string.
        next.performClick()
        next.performClick()
        assertEquals(activity.getString(R.string.start), next.text)
        // A tap on the last page starts MainActivity and finishes the guide.
        next.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
