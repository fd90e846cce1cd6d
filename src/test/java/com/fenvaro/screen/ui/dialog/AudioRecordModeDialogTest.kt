/*
 * Checks that the audio-source dialog opens on the mode stored in `SettingsManager` and moves the
 * check when another row is clicked. It hands the new mode to the listener once, only on OK, and
 * then closes.
 */
package com.fenvaro.screen.ui.dialog

import android.app.Activity
import android.view.View
import android.widget.RadioButton
import app.util2.SettingsManager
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
class AudioRecordModeDialogTest {

    @Test
    fun opensOnTheStoredSourceAndReportsTheNewOne() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Initialised with the activity before the stored mode is written and read back.
        SettingsManager.init(activity)
        SettingsManager.setAudioRecordMode(1)
        val picked = mutableListOf<Int>()
        val dialog = AudioRecordModeDialog(activity, 3, R.style.NightDialog)
        dialog.showWithMode(SettingsManager.getAudioRecordMode(), object : SwitchModeListener {
            override fun onModeSelected(mode: Int) {
                picked.add(mode)
            }
        })
        // Stored mode 1 opens with the microphone row checked.
        assertTrue(dialog.findViewById<RadioButton>(R.id.mode_rb_microphone).isChecked)
        dialog.findViewById<View>(R.id.mode_ll_internal_audio).performClick()
        assertFalse(dialog.findViewById<RadioButton>(R.id.mode_rb_microphone).isChecked)
        dialog.findViewById<View>(R.id.dialog_audio_record_mode_tv_ok).performClick()
        // Clicking the internal-audio row reports mode 2, exactly once and only when OK is
        // pressed.
        assertEquals(listOf(2), picked)
        assertFalse(dialog.isShowing)
    }
}
