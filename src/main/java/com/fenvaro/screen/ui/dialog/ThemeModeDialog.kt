/*
 * Shows a dialog with three radio choices, follow system, light and dark, and reports the choice
 * as mode 1, 2 or 3 through a SwitchModeListener. Callers open it with showWithMode, which stores
 * the current mode and listener before show(). That lets onCreate pre-check the matching button
 * and lets the OK handler call back. Clicks on the buttons and on their surrounding rows all reach
 * handleClick, which clears the other buttons itself. OK compares the checked button with the
 * stored mode before notifying and dismissing. mTheme picks white colours when 2 and black
 * otherwise, while theme is passed to Dialog as its style.
 */
package com.fenvaro.screen.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import app.util2.AndroidUtils
import com.fenvaro.screen.ui.R
import listener.SwitchModeListener

class ThemeModeDialog(
    context: Context,
    private val mTheme: Int,
    private val theme: Int
) : Dialog(context, theme) {
    // 1 = follow system, 2 = light, 3 = dark
    private var mode = 1
    /**
     * Set only by showWithMode, so the dialog must be opened that way; otherwise an OK tap reads
     * it unset and throws UninitializedPropertyAccessException.
     */
    private lateinit var mSwitchModeListener: SwitchModeListener

    /**
     * mode and listener must be set before show(), because the first show() runs onCreate, which
     * reads mode. onCreate runs once per instance, so a later call with a different mode changes
     * the OK comparison but not which button is checked.
     */
    fun showWithMode(mode: Int, switchModeListener: SwitchModeListener) {
        this.mode = mode
        this.mSwitchModeListener = switchModeListener
        show()
        setupWindow()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        initRadioButtons()
        applyTheme()
        bindClickListeners()
    }

    private fun initRadioButtons() {
        setContentView(R.layout.dialog_theme_mode)
        // Any mode other than 1 or 2 checks dark; for example 3, 0 and 7 all select dark.
        when (mode) {
            1 -> {
                findViewById<RadioButton>(R.id.mode_rb_follow_system).isChecked = true
                findViewById<RadioButton>(R.id.mode_rb_light).isChecked = false
                findViewById<RadioButton>(R.id.mode_rb_dark).isChecked = false
            }

            2 -> {
                findViewById<RadioButton>(R.id.mode_rb_follow_system).isChecked = false
                findViewById<RadioButton>(R.id.mode_rb_light).isChecked = true
                findViewById<RadioButton>(R.id.mode_rb_dark).isChecked = false
            }

            else -> {
                findViewById<RadioButton>(R.id.mode_rb_follow_system).isChecked = false
                findViewById<RadioButton>(R.id.mode_rb_light).isChecked = false
                findViewById<RadioButton>(R.id.mode_rb_dark).isChecked = true
            }
        }
    }

    /**
     * Same mTheme rule as setupWindow: 2 gives app_title_color text, and any other value gives
     * black_theme_big_text.
     */
    private fun applyTheme() {
        if (mTheme == 2) {
            findViewById<TextView>(R.id.theme_mode_dialog_tv_title).setTextColor(context.resources.getColor(R.color.app_title_color))

            findViewById<RadioButton>(R.id.mode_rb_follow_system).setTextColor(context.resources.getColor(R.color.app_title_color))
            findViewById<RadioButton>(R.id.mode_rb_light).setTextColor(context.resources.getColor(R.color.app_title_color))
            findViewById<RadioButton>(R.id.mode_rb_dark).setTextColor(context.resources.getColor(R.color.app_title_color))
        } else {
            findViewById<TextView>(R.id.theme_mode_dialog_tv_title).setTextColor(context.resources.getColor(R.color.black_theme_big_text))
            findViewById<RadioButton>(R.id.mode_rb_follow_system).setTextColor(context.resources.getColor(R.color.black_theme_big_text))
            findViewById<RadioButton>(R.id.mode_rb_light).setTextColor(context.resources.getColor(R.color.black_theme_big_text))
            findViewById<RadioButton>(R.id.mode_rb_dark).setTextColor(context.resources.getColor(R.color.black_theme_big_text))
        }
    }

    private fun bindClickListeners() {
        // The three buttons and their three rows share one listener, so tapping a button or the
        // row around it both land in handleClick.
        val listener = View.OnClickListener { handleClick(this, it) }
        findViewById<TextView>(R.id.dialog_theme_mode_tv_ok).setOnClickListener(listener)
        findViewById<RadioButton>(R.id.mode_rb_follow_system).setOnClickListener(listener)
        findViewById<RadioButton>(R.id.mode_rb_light).setOnClickListener(listener)
        findViewById<RadioButton>(R.id.mode_rb_dark).setOnClickListener(listener)
        findViewById<LinearLayout>(R.id.mode_ll_follow_system).setOnClickListener(listener)
        findViewById<LinearLayout>(R.id.mode_ll_light).setOnClickListener(listener)
        findViewById<LinearLayout>(R.id.mode_ll_dark).setOnClickListener(listener)
    }

    /**
     * Called after show(), so the window exists. Width is 82% of AndroidUtils.getScreenWidth(),
     * for example 1000 gives 820.
     */
    private fun setupWindow() {
        window?.apply {
            val layoutParams = attributes.apply {
                width = (AndroidUtils.getScreenWidth() * 0.82f).toInt()
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
            attributes = layoutParams
            if (mTheme == 2) {
                setBackgroundDrawableResource(R.drawable.dialog_white_bg_shape)
            } else {
                setBackgroundDrawableResource(R.drawable.dialog_black_bg_shape)
            }
        }
    }

    companion object {
        private fun handleClick(dialog: ThemeModeDialog, view: View) { when (view.id) {
            // A row tap checks its own button and clears the other two. It does nothing if that
            // button is already checked.
            R.id.mode_ll_follow_system -> {
                if (!dialog.findViewById<RadioButton>(R.id.mode_rb_follow_system).isChecked) {
                    dialog.findViewById<RadioButton>(R.id.mode_rb_follow_system).isChecked = true
                    dialog.findViewById<RadioButton>(R.id.mode_rb_light).isChecked = false
                    dialog.findViewById<RadioButton>(R.id.mode_rb_dark).isChecked = false
                }
            }

            // When a button itself is tapped, CompoundButton has already checked it before the
            // click listener fires, so only the other two are cleared.
            R.id.mode_rb_follow_system -> {
                dialog.findViewById<RadioButton>(R.id.mode_rb_light).isChecked = false
                dialog.findViewById<RadioButton>(R.id.mode_rb_dark).isChecked = false
            }

            R.id.mode_ll_light -> {
                if (!dialog.findViewById<RadioButton>(R.id.mode_rb_light).isChecked) {
                    dialog.findViewById<RadioButton>(R.id.mode_rb_light).isChecked = true
                    dialog.findViewById<RadioButton>(R.id.mode_rb_follow_system).isChecked = false
                    dialog.findViewById<RadioButton>(R.id.mode_rb_dark).isChecked = false
                }
            }

            R.id.mode_rb_light -> {
                dialog.findViewById<RadioButton>(R.id.mode_rb_follow_system).isChecked = false
                dialog.findViewById<RadioButton>(R.id.mode_rb_dark).isChecked = false
            }

            R.id.mode_ll_dark -> {
                if (!dialog.findViewById<RadioButton>(R.id.mode_rb_dark).isChecked) {
                    dialog.findViewById<RadioButton>(R.id.mode_rb_dark).isChecked = true
                    dialog.findViewById<RadioButton>(R.id.mode_rb_follow_system).isChecked = false
                    dialog.findViewById<RadioButton>(R.id.mode_rb_light).isChecked = false
                }
            }

            R.id.mode_rb_dark -> {
                dialog.findViewById<RadioButton>(R.id.mode_rb_follow_system).isChecked = false
                dialog.findViewById<RadioButton>(R.id.mode_rb_light).isChecked = false
            }

            // Example: opened with mode 2, the user checks dark and taps OK. Follow system and
            // light are unchecked, so the last branch calls onModeSelected(3). Picking light again
            // would send nothing, and the dialog is dismissed either way.
            R.id.dialog_theme_mode_tv_ok -> {
                if (dialog.findViewById<RadioButton>(R.id.mode_rb_follow_system).isChecked) {
                    if (dialog.mode != 1) {
                        dialog.mSwitchModeListener.onModeSelected(1)
                    }
                } else {
                    if (dialog.findViewById<RadioButton>(R.id.mode_rb_light).isChecked) {
                        if (dialog.mode != 2) {
                            dialog.mSwitchModeListener.onModeSelected(2)
                        }
                    } else {
                        // Dark is assumed whenever neither follow system nor light is checked.
                        if (dialog.mode != 3) {
                            dialog.mSwitchModeListener.onModeSelected(3)
                        }
                    }
                }
                dialog.dismiss()
            }

            else -> Unit

        } }
    }
}
