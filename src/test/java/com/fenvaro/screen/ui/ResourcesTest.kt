/*
 * Pins two generated resource ids to fixed integers, so any change in resource numbering fails
 * here. It then inflates dialog_shake without a parent and finds tvEnd by that id. The resource
 * name check ties the id to the application's package, which differs from this R class's package.
 */
package com.fenvaro.screen.ui

import android.view.LayoutInflater
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The generated R keeps the first commit's numbers, and a layout inflates through them. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun layoutInflatesWithPinnedIds() {
        assertEquals(2131492964, R.layout.dialog_shake)
        assertEquals(2131297299, R.id.tvEnd)
        val context = RuntimeEnvironment.getApplication()
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_shake, null)
        assertTrue(view.findViewById<TextView>(R.id.tvEnd) is TextView)
        assertEquals("screenrecorder.screenshot.videorecorder:id/tvEnd", context.resources.getResourceName(R.id.tvEnd))
    }
}
