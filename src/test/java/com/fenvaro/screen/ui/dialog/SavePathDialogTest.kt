/*
 * Drives the save-location flow across three dialogs. `SavePathDialog` shows internal storage
 * figures taken from StatFs, and its refresh button opens `ChooseLocationDialog`. Choosing the SD
 * card there leads through `SdCardWarningDialog`. Confirming the warning stores the SD-card flag
 * in default shared preferences and reports the card's free space to the listener as not internal.
 */
package com.fenvaro.screen.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.content.ContextWrapper
import android.os.Environment
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import com.fenvaro.screen.ui.R
import listener.SavePathListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SavePathDialogTest {

    @Test
    fun choosingTheSdCardIsConfirmedStoredAndReported() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Internal storage: 8 GB of 32 GB free; an SD card with 16 GB of 64 GB free (4 KB blocks).
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 32 * 262144, 8 * 262144, 8 * 262144)
        val sd = File(activity.cacheDir, "sdcard1").apply { mkdirs() }
        // A second external media directory: the SD card.
        val context = object : ContextWrapper(activity) {
            // Only the dialogs built on this wrapper see two media directories: the first is
            // internal, the second the card.
            override fun getExternalMediaDirs(): Array<File> = arrayOf(activity.cacheDir, sd)
        }
        // Stats are registered for the same `File` the wrapper returns: 16 of 64 GB free on the
        // card.
        ShadowStatFs.registerStats(sd, 64 * 262144, 16 * 262144, 16 * 262144)
        val changes = mutableListOf<Pair<String, Boolean>>()
        val listener = object : SavePathListener {
            override fun onSavePathChanged(availableSize: String, isInternal: Boolean) {
                changes.add(availableSize to isInternal)
            }
        }
        // Built on the wrapper rather than the activity, so the overridden media directories are
        // what it reads.
        val dialog = SavePathDialog(context, 2)
        dialog.showDialog(listener)
        // Worked example: 8 GB free of 32 GB gives "8.0 GB available", and the used text is 32 − 8
        // = 24 over the total.
        assertEquals("8.0 GB available", dialog.findViewById<TextView>(R.id.tv_remaining_memory).text.toString())
        assertEquals("24.0GB/32.0GB", dialog.findViewById<TextView>(R.id.tv_used_memory).text.toString())

        dialog.findViewById<View>(R.id.iv_refresh).performClick()
        // Each step opens a new dialog on top, so the latest dialog is always the one to drive
        // next.
        val choose = ShadowDialog.getLatestDialog() as ChooseLocationDialog
        choose.findViewById<View>(R.id.rb_sd_card).performClick()
        choose.findViewById<View>(R.id.dialog_choose_location_tv_ok).performClick()
        val warning = ShadowDialog.getLatestDialog() as Dialog
        assertTrue(warning is SdCardWarningDialog)
        warning.findViewById<View>(R.id.dialog_selected_sd_card_warning_tv_ok).performClick()

        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("is_used_sd_card", false))
        // Exactly one report is expected: the card's free size as a bare number without unit, with
        // `isInternal` false.
        assertEquals(listOf("16.0" to false), changes)
    }
}
