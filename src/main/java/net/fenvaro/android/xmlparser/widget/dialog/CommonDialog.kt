/*
 * A dialog fragment that inflates the layout id given to show and lets a DialogViewBinder wire
 * that view. show is the way to create one, because it puts the layout in the arguments and hands
 * over the binder and the cancel callback.
 */
package net.fenvaro.android.xmlparser.widget.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager

/**
 * A dialog of one layout whose views a DialogViewBinder wires; cancelling tells the
 * DialogCancelCallback.
 */
class CommonDialog : AppCompatDialogFragment() {
    /**
     * These are held only in memory, not in the arguments, so a dialog the system recreates comes
     * back with both null.
     */
    private var binder: DialogViewBinder? = null
    private var cancelCallback: DialogCancelCallback? = null

    abstract class DialogViewBinder {
        abstract fun onBindView(commonDialog: CommonDialog, view: View)
    }

    abstract class DialogCancelCallback {
        abstract fun onDialogCancelClicked()
    }

    /**
     * The layout id comes from the arguments, which survive recreation. An instance not made by
     * show has no arguments, and requireArguments throws.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(requireArguments().getInt(ARG_LAYOUT), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binder = binder
        if (binder == null) {
            // Recreated without its binder: nothing would answer the buttons.
            dismissAllowingStateLoss()
            return
        }
        binder.onBindView(this, view)
    }

    override fun onCancel(dialog: android.content.DialogInterface) {
        super.onCancel(dialog)
        // Runs when the dialog is cancelled by back or an outside touch, not when it is dismissed
        // in code.
        cancelCallback?.onDialogCancelClicked()
    }

    companion object {
        private const val ARG_LAYOUT = "layout"

        @JvmStatic
        @JvmOverloads
        fun show(fragmentManager: FragmentManager, layoutId: Int, binder: DialogViewBinder, cancelCallback: DialogCancelCallback? = null, tag: String = "CommonDialog"): CommonDialog =
            CommonDialog().apply {
                arguments = Bundle().apply { putInt(ARG_LAYOUT, layoutId) }
                this.binder = binder
                this.cancelCallback = cancelCallback
                show(fragmentManager, tag)
            }
    }
}
