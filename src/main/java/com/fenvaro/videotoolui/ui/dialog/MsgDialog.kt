/*
 * Shows a read-only summary of a MediaItem, filling in its title, size, date, format, duration,
 * path and, when known, resolution from the item's own text helpers. The window spans the screen
 * width and wraps its content height. The only action is OK, which dismisses.
 */
package com.fenvaro.videotoolui.ui.dialog

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import ext.isFastClick
import com.fenvaro.videotoolbase.data.ImageItem
import com.fenvaro.videotoolbase.data.MediaItem
import com.fenvaro.videotoolbase.data.VideoItem
import com.fenvaro.videotoolui.R
import log.LogUtil

class MsgDialog(
    private val item: MediaItem,
    context: Context,
) : AppCompatDialog(context, R.style.AppcompatDialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtil.debug(TAG, "onCreate")
        setCanceledOnTouchOutside(true)
        setCancelable(true)
        setContentView(R.layout.msg_dialog_layout)

        window?.let { window ->
            val layoutParams = window.attributes.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
            window.attributes = layoutParams
        }

        findViewById<TextView>(R.id.msg_title)?.text = item.title
        // sizeText needs a Context, which is taken here from the TextView.
        findViewById<TextView>(R.id.msg_size)?.apply { text = item.sizeText(context) }
        findViewById<TextView>(R.id.msg_date)?.text = item.dateText()
        findViewById<TextView>(R.id.msg_format)?.text = item.formatText()
        findViewById<TextView>(R.id.msg_duration)?.text = item.durationText()
        // A resolution is produced only for a VideoItem or ImageItem whose width is positive. Any
        // other item, or a width of 0 or less, gives null.
        val resolution = if ((item is VideoItem) && item.resolution().width > 0) {
            item.resolution().displayText()
        } else if ((item is ImageItem) && item.resolution().width > 0) {
            item.resolution().displayText()
        } else {
            null
        }
        // The value and its hint label follow the same rule and are removed with GONE, so a
        // missing resolution leaves no empty row.
        findViewById<TextView>(R.id.msg_resolution)?.apply {
            if (resolution != null) {
                visibility = View.VISIBLE
                text = resolution
            } else {
                visibility = View.GONE
            }
        }
        findViewById<View>(R.id.msg_resolution_hint)?.apply {
            visibility = if (resolution != null) View.VISIBLE else View.GONE
        }
        findViewById<TextView>(R.id.msg_location)?.text = item.path
        findViewById<Button>(R.id.positive_button)?.apply {
            setText(android.R.string.ok)
            setOnClickListener(::onPositiveClick)
        }
    }

    private fun onPositiveClick(view: View) {
        if (view.isFastClick()) {
            return
        }
        dismiss()
    }

    companion object {
        private const val TAG = "MsgDialog"
    }
}
