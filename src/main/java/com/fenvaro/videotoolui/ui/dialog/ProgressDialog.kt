/*
 * A full-width dialog that shows a progress layout and can't be closed by the user: outside
 * touches, cancel requests and back presses are all ignored, so the calling code must dismiss it.
 */
package com.fenvaro.videotoolui.ui.dialog

import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDialog
import com.fenvaro.videotoolui.R
import log.LogUtil

class ProgressDialog(context: Context) :
    AppCompatDialog(context, R.style.AppcompatDialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtil.debug(TAG, "onCreate")
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        setContentView(R.layout.progress_dialog_layout)
        // Reassigning the edited attributes makes the window apply them; the width spans the
        // screen while the height follows the layout's content.
        window?.let {
            it.attributes = it.attributes.apply {
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = WindowManager.LayoutParams.WRAP_CONTENT
            }
        }
    }

    override fun onBackPressed() {
        // Back press is ignored while the progress is shown
    }

    companion object {
        private const val TAG = "ProgressDialog"
    }
}
