package com.fenvaro.screen.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.StringRes
import com.fenvaro.screen.ui.R

/**
 * Asks for a new name (layout dialog_rename). Theme 2 is light, every other value dark. The
 * positive button hands the typed text on (an empty name, nothing); the dialog stays open until the caller dismisses it.
 */
class RenameDialog private constructor(private val builder: Builder) : Dialog(builder.context) {

    fun showWithLayout() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_rename)
        val light = builder.theme == 2
        val title = findViewById<TextView>(R.id.tv_title)
        val input = findViewById<EditText>(R.id.et_input)
        title.setText(builder.title)
        input.setHint(builder.hint)
        input.setText(builder.text)
        input.setSelection(input.text.length)
        val textColor = context.resources.getColor(if (light) R.color.app_title_color else R.color.black_theme_big_text)
        title.setTextColor(textColor)
        input.setTextColor(textColor)
        findViewById<TextView>(R.id.tv_ok).apply {
            setText(builder.positiveText)
            setOnClickListener { input.text.toString().trim().takeIf { it.isNotEmpty() }?.let { builder.onPositive?.invoke(this@RenameDialog, it) } }
        }
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener { dismiss() }
        window?.setBackgroundDrawableResource(if (light) R.drawable.dialog_white_bg_shape else R.drawable.dialog_black_bg_shape)
        if (!builder.activity.isFinishing) show()
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    class Builder(val activity: Activity, val context: Context, val theme: Int) {
        @StringRes internal var title = 0
        @StringRes internal var hint = 0
        @StringRes internal var positiveText = android.R.string.ok
        internal var text = ""
        internal var onPositive: ((Dialog, String) -> Unit)? = null

        fun setTitle(@StringRes title: Int) = apply { this.title = title }

        fun setHint(@StringRes hint: Int) = apply { this.hint = hint }

        fun setText(text: String) = apply { this.text = text }

        fun setPositiveButton(@StringRes text: Int, onClick: (Dialog, String) -> Unit) = apply {
            positiveText = text
            onPositive = onClick
        }

        fun create() = RenameDialog(this)
    }
}
