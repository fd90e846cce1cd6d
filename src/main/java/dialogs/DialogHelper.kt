/*
 * Shows a Material confirmation dialog wired to a three-method callback and returns the dialog
 * already shown.
 */
package dialogs

import android.app.Dialog
import android.content.Context
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** A yes/no question. */
object DialogHelper {
    interface ConfirmCallback {
        fun onConfirm()

        fun onCancel()

        fun onDismiss()
    }

    /**
     * A button tap also dismisses the dialog, so onDismiss follows onConfirm or onCancel. A back
     * press or an outside tap gives onDismiss alone.
     */
    fun showConfirmDialog(context: Context, message: String, callback: ConfirmCallback): Dialog =
        MaterialAlertDialogBuilder(context)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> callback.onConfirm() }
            .setNegativeButton(android.R.string.cancel) { _, _ -> callback.onCancel() }
            .setOnDismissListener { callback.onDismiss() }
            .show()
}
