// Stands in for XPopup's CenterPopupView (com.github.li-xiaojun:XPopup, served only from JitPack):
// the popup is a plain Dialog centred on screen that shows the subclass's layout.
package com.lxj.xpopup.core

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.Window
import android.widget.FrameLayout

open class CenterPopupView(context: Context) : FrameLayout(context) {
    private var dialog: Dialog? = null

    protected open fun getImplLayoutId(): Int = 0

    /** Runs once, after the layout is inflated and before the popup first shows. */
    protected open fun onCreate() {
    }

    open fun show(): CenterPopupView {
        val popup = dialog ?: Dialog(context).also {
            LayoutInflater.from(context).inflate(getImplLayoutId(), this, true)
            onCreate()
            it.requestWindowFeature(Window.FEATURE_NO_TITLE)
            it.setContentView(this)
            it.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog = it
        }
        popup.show()
        return this
    }

    open fun dismiss() {
        dialog?.dismiss()
    }
}
