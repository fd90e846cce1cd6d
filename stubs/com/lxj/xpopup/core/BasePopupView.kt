// Stand-in for XPopup's BasePopupView (the XPopup library is not served): a Dialog that shows the
// popup's layout.
package com.lxj.xpopup.core

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout

abstract class BasePopupView(context: Context) : FrameLayout(context) {
    private var dialog: Dialog? = null

    protected abstract fun getImplLayoutId(): Int

    /** Called once the layout is in place. */
    protected open fun onCreate() {}

    fun show(): BasePopupView {
        LayoutInflater.from(context).inflate(getImplLayoutId(), this, true)
        dialog = Dialog(context).apply {
            setContentView(this@BasePopupView)
            // Back never dismisses this popup, whereas XPopup's popups dismiss on back by default.
            setCancelable(false)
            show()
        }
        onCreate()
        return this
    }

    fun dismiss() {
        dialog?.dismiss()
    }
}
