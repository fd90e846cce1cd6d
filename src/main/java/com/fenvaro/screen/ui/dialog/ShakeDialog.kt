/*
 * Offers end and continue buttons and hands each click to a callback stored by setActions.
 * showDialog makes the dialog non-cancelable and shows it, which runs onCreate to set the layout,
 * theme colours and click handlers. It then sizes the window to 82% of the screen width with
 * content height. Neither button dismisses the dialog itself, and back presses and outside taps
 * are disabled, so it stays until something calls dismiss.
 */
package com.fenvaro.screen.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import app.util2.AndroidUtils
import com.fenvaro.screen.ui.R

class ShakeDialog(context: Context, private val theme: Int) : Dialog(context) {
    /**
     * setActions must run before either button is clicked; otherwise invoke throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var endAction: () -> Unit
    private lateinit var continueAction: () -> Unit

    /**
     * Only the title and message colours change with the theme; the window background is set later
     * in setupWindow.
     */
    private fun applyTheme() {
        // 主题
        if (theme == 2) {
            findViewById<TextView>(R.id.tvDialogTitle).setTextColor(
                context.resources.getColor(R.color.app_title_color)
            )
            findViewById<TextView>(R.id.tv_shake).setTextColor(
                context.resources.getColor(R.color.app_sub_title_color)
            )
        } else {
            findViewById<TextView>(R.id.tvDialogTitle).setTextColor(
                context.resources.getColor(R.color.black_theme_big_text)
            )
            findViewById<TextView>(R.id.tv_shake).setTextColor(
                context.resources.getColor(R.color.black_theme_small_text)
            )
        }
    }

    private fun bindClickListeners() {
        val clickListener: View.OnClickListener = View.OnClickListener { view ->
            when (view.id) {
                R.id.tvEnd -> onEndClick()
                R.id.tvContinue -> onContinueClick()
            }
        }
        findViewById<TextView>(R.id.tvEnd).setOnClickListener(clickListener)
        findViewById<TextView>(R.id.tvContinue).setOnClickListener(clickListener)
    }

    private fun setupViews() {
    }

    private fun setupWindow() {
        val dialogWindow = this.window
        if (dialogWindow != null) {
            val lp = dialogWindow.attributes
            lp.width = (AndroidUtils.getScreenWidth() * 0.82f).toInt()
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            dialogWindow.attributes = lp
            if (theme == 2) {
                dialogWindow.setBackgroundDrawableResource(R.drawable.dialog_white_bg_shape)
            } else {
                dialogWindow.setBackgroundDrawableResource(R.drawable.dialog_black_bg_shape)
            }
        }
    }

    /**
     * Overwrites both callbacks on each call; the latest pair is used at click time.
     */
    fun setActions(endRecording: () -> Unit, continueRecording: () -> Unit) {
        this.endAction = endRecording
        this.continueAction = continueRecording
    }

    fun showDialog() {
        try {
            // With cancelable false, neither the back key nor a tap outside closes the dialog.
            this.setCancelable(false)
            this.show()
            this.setupWindow()
        } catch (e: Exception) {

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Unlike the other dialogs, no window feature is requested here before the content view is
        // set.
        super.onCreate(savedInstanceState)
        this.initContentView()
        this.applyTheme()
        this.setupViews()
        this.bindClickListeners()
    }

    private fun initContentView() {
        this.setContentView(R.layout.dialog_shake)
    }

    /**
     * Only invokes the callback; whether the dialog closes depends on that callback.
     */
    private fun onEndClick() {
        endAction.invoke()
    }

    private fun onContinueClick() {
        continueAction.invoke()
    }
}
