/*
 * A popup naming the device being connected to. Its cancel button first runs the caller's onCancel
 * and then closes the popup.
 */
package com.fenvaro.ui.cast.widget.popup

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView
import com.fenvaro.ui.cast.R
import com.lxj.xpopup.core.BasePopupView

/** "Connecting to <device>" with a cancel button that stops the connect. */
class ConnectLoadingPopup(
    context: Context,
    private val deviceName: String?,
    private val onCancel: () -> Unit
) : BasePopupView(context) {
    override fun getImplLayoutId(): Int = R.layout.popup_connect_loading

    override fun onCreate() {
        // A null device name is shown as an empty name within the formatted text.
        findViewById<TextView>(R.id.loading_text).text = context.getString(R.string.cast2_connecting_to, deviceName ?: "")
        findViewById<View>(R.id.tv_cancel).setOnClickListener {
            // The caller's cancel runs before dismiss, so it takes effect while the popup is still
            // showing.
            onCancel()
            dismiss()
        }
    }

    companion object {
        fun create(activity: Activity, deviceName: String?, onCancel: () -> Unit) =
            ConnectLoadingPopup(activity, deviceName, onCancel)
    }
}
