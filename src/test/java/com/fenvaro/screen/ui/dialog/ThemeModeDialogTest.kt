/*
 * Checks the theme dialog through `open()`, which shows it on a given mode and collects every
 * reported mode. Choosing a different row reports that row's mode on OK and closes the dialog.
 * Pressing OK on the starting mode reports nothing.
 */
package com.fenvaro.screen.ui.dialog

import android.app.Activity
import android.widget.RadioButton
import com.fenvaro.screen.ui.R
import listener.SwitchModeListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeModeDialogTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * The listener appends to the caller's list, so an empty list afterwards means no report was
     * made.
     */
    private fun open(mode: Int, picked: MutableList<Int>): ThemeModeDialog =
        ThemeModeDialog(activity, 2, R.style.LightDialog).apply {
            showWithMode(mode, object : SwitchModeListener {
                override fun onModeSelected(mode: Int) {
                    picked.add(mode)
                }
            })
        }

    @Test
    fun pickingAnotherRowReportsItsModeAndCloses() {
        val picked = mutableListOf<Int>()
        val dialog = open(1, picked)
        // Starting mode 1 checks the follow-system row.
        assertTrue(dialog.findViewById<RadioButton>(R.id.mode_rb_follow_system).isChecked)
        dialog.findViewById<android.view.View>(R.id.mode_ll_dark).performClick()
        assertFalse(dialog.findViewById<RadioButton>(R.id.mode_rb_follow_system).isChecked)
        dialog.findViewById<android.view.View>(R.id.dialog_theme_mode_tv_ok).performClick()
        // The dark row reports mode 3, once, at OK.
        assertEquals(listOf(3), picked)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun keepingTheCurrentModeReportsNothing() {
        val picked = mutableListOf<Int>()
        // Opened on mode 2 and confirmed without touching a row, so the selection equals the
        // starting mode.
        val dialog = open(2, picked)
        dialog.findViewById<android.view.View>(R.id.dialog_theme_mode_tv_ok).performClick()
        assertEquals(emptyList<Int>(), picked)
    }
}
