/*
 * Shows a single-choice list of end times built from choices() and writes the pick into
 * SizeSettings.endTimeMode. Subclasses change only choices(); the labels, the checked row and the
 * saved value all follow the list it returns.
 */
package dialog

import android.app.AlertDialog
import android.content.Context
import com.fenvaro.screen.ui.R
import settings.SizeSettings

/**
 * Picks the time after which the next recording stops by itself (SizeSettings.endTimeMode, in
 * minutes; 0 for none). Theme 2 is light, any other dark.
 */
open class RecordingDialog(private val context: Context, private val theme: Int) {

    /** Minutes that can be picked; 0 is "no end time". */
    protected open fun choices(): List<Int> = END_TIMES

    fun show() {
        // choices() is called once, so the labels and the saved value index the same list.
        val minutes = choices()
        val labels = minutes.map {
            if (it == 0) context.getString(R.string.end_time_none) else context.getString(R.string.end_time_minutes, it)
        }.toTypedArray()
        // The checked row is the index of the current endTimeMode in that list. A value not in the
        // list gives -1, so no row starts checked.
        AlertDialog.Builder(context, if (theme == 2) R.style.LightDialog else R.style.NightDialog)
            .setTitle(R.string.end_time_title)
            .setSingleChoiceItems(labels, minutes.indexOf(SizeSettings.endTimeMode)) { dialog, which ->
                SizeSettings.endTimeMode = minutes[which]
                // A tap saves at once and closes the dialog; there is no confirm button.
                dialog.dismiss()
            }.create().show()
    }

    companion object {
        /**
         * Position 0 holds 0, which show labels as "none".
         */
        val END_TIMES = listOf(0, 5, 10, 15, 30, 60)
    }
}
