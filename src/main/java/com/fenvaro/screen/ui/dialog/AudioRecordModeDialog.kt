/*
 * Lets the user pick one of three audio recording modes (mute, microphone, internal audio) and
 * reports the choice through a SwitchModeListener. Callers open it with showWithMode, which stores
 * the current mode and listener and then shows the dialog. Showing runs onCreate, which inflates
 * the layout, checks the radio button matching SettingsManager.getAudioRecordMode(), colors the
 * text by themeMode and wires the click handler. The three radio buttons are kept mutually
 * exclusive by that handler itself. Pressing OK maps the checked button to 0, 1 or 2, calls the
 * listener only if that value differs from the stored mode, and then always dismisses.
 */
package com.fenvaro.screen.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import com.fenvaro.screen.ui.R
import listener.SwitchModeListener
import app.util2.AndroidUtils
import app.util2.SettingsManager

class AudioRecordModeDialog(
    context: Context,
    private val themeMode: Int,
    themeStyleId: Int
) : Dialog(context, themeStyleId) {

    // 切换录制模式
    private lateinit var switchModeListener: SwitchModeListener
    /**
     * Mode the caller reports as current, set only by showWithMode. OK compares the checked choice
     * against it to skip the callback when nothing changed. It starts at 0, so until showWithMode
     * sets it, a mute choice would send no callback.
     */
    private var mode: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView in initView, because Android rejects window feature
        // requests once content has been added, so the calls below keep this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        initView()
        initTheme()
        initListener()
    }

    private fun initView() {
        setContentView(R.layout.dialog_audio_record_mode)
        // Any stored value other than 0 or 1 falls to the else branch, so both 2 and an unexpected
        // 5 check internal audio. Each branch sets all three buttons explicitly, so exactly one
        // starts checked.
        when (SettingsManager.getAudioRecordMode()) {
            0 -> {
                findViewById<RadioButton>(R.id.mode_rb_mute).isChecked = true
                findViewById<RadioButton>(R.id.mode_rb_microphone).isChecked = false
                findViewById<RadioButton>(R.id.mode_rb_internal_audio).isChecked = false
            }
            1 -> {
                findViewById<RadioButton>(R.id.mode_rb_mute).isChecked = false
                findViewById<RadioButton>(R.id.mode_rb_microphone).isChecked = true
                findViewById<RadioButton>(R.id.mode_rb_internal_audio).isChecked = false
            }
            else -> {
                findViewById<RadioButton>(R.id.mode_rb_mute).isChecked = false
                findViewById<RadioButton>(R.id.mode_rb_microphone).isChecked = false
                findViewById<RadioButton>(R.id.mode_rb_internal_audio).isChecked = true
            }
        }
    }

    private fun initTheme() {
        // Only themeMode 2 uses the app_title and app_sub_title colors; every other value takes
        // the black_theme palette. Title and radio labels get the big-text color, and the two
        // description lines get the smaller one.
        if (themeMode == 2) {
            findViewById<TextView>(R.id.record_mode_dialog_tv_title).setTextColor(
                context.resources.getColor(
                    R.color.app_title_color
                )
            )
            findViewById<RadioButton>(R.id.mode_rb_mute).setTextColor(
                context.resources.getColor(
                    R.color.app_title_color
                )
            )
            findViewById<RadioButton>(R.id.mode_rb_microphone).setTextColor(
                context.resources.getColor(
                    R.color.app_title_color
                )
            )
            findViewById<RadioButton>(R.id.mode_rb_internal_audio).setTextColor(
                context.resources.getColor(
                    R.color.app_title_color
                )
            )
            findViewById<TextView>(R.id.mode_tv_microphone_des).setTextColor(
                context.resources.getColor(
                    R.color.app_sub_title_color
                )
            )
            findViewById<TextView>(R.id.mode_tv_internal_audio_des).setTextColor(
                context.resources.getColor(
                    R.color.app_sub_title_color
                )
            )
        } else {
            findViewById<TextView>(R.id.record_mode_dialog_tv_title).setTextColor(
                context.resources.getColor(
                    R.color.black_theme_big_text
                )
            )
            findViewById<RadioButton>(R.id.mode_rb_mute).setTextColor(
                context.resources.getColor(
                    R.color.black_theme_big_text
                )
            )
            findViewById<RadioButton>(R.id.mode_rb_microphone).setTextColor(
                context.resources.getColor(
                    R.color.black_theme_big_text
                )
            )
            findViewById<RadioButton>(R.id.mode_rb_internal_audio).setTextColor(
                context.resources.getColor(
                    R.color.black_theme_big_text
                )
            )
            findViewById<TextView>(R.id.mode_tv_microphone_des).setTextColor(
                context.resources.getColor(
                    R.color.black_theme_small_text
                )
            )
            findViewById<TextView>(R.id.mode_tv_internal_audio_des).setTextColor(
                context.resources.getColor(
                    R.color.black_theme_small_text
                )
            )
        }
    }

    private fun initListener() {
        // One shared listener serves the OK text, the three radio buttons and their three row
        // layouts, branching on the clicked view's id.
        val onClickListener = View.OnClickListener {
            when (it.id) {
                R.id.dialog_audio_record_mode_tv_ok -> {
                    // 根据选择的模式回调刷新
                    if (findViewById<RadioButton>(R.id.mode_rb_mute).isChecked) {
                        // Buttons are tested in the order mute, microphone, then internal audio as
                        // the fallback. A result equal to mode sends nothing: with mode 1 and
                        // microphone checked, OK just closes.
                        if (mode != 0) {
                            switchModeListener.onModeSelected(0)
                        }
                    } else {
                        if (findViewById<RadioButton>(R.id.mode_rb_microphone).isChecked) {
                            if (mode != 1) {
                                switchModeListener.onModeSelected(1)
                            }
                        } else {
                            if (mode != 2) {
                                switchModeListener.onModeSelected(2)
                            }
                        }
                    }
                    // OK closes the dialog whether or not a callback was sent.
                    dismiss()
                }
                // Tapping a row checks its own button and clears the other two. If it is already
                // checked, nothing changes, because the other two are already clear.
                R.id.mode_ll_mute -> {
                    if (!findViewById<RadioButton>(R.id.mode_rb_mute).isChecked) {
                        findViewById<RadioButton>(R.id.mode_rb_mute).isChecked = true
                        findViewById<RadioButton>(R.id.mode_rb_microphone).isChecked = false
                        findViewById<RadioButton>(R.id.mode_rb_internal_audio).isChecked = false
                    }
                }
                // A tap on a RadioButton has already checked it by the time this runs, so the
                // handler only clears the other two; the microphone and internal audio cases below
                // follow the same pattern.
                R.id.mode_rb_mute -> {
                    findViewById<RadioButton>(R.id.mode_rb_microphone).isChecked = false
                    findViewById<RadioButton>(R.id.mode_rb_internal_audio).isChecked = false
                }
                R.id.mode_ll_microphone -> {
                    if (!findViewById<RadioButton>(R.id.mode_rb_microphone).isChecked) {
                        findViewById<RadioButton>(R.id.mode_rb_microphone).isChecked = true
                        findViewById<RadioButton>(R.id.mode_rb_mute).isChecked = false
                        findViewById<RadioButton>(R.id.mode_rb_internal_audio).isChecked = false
                    }
                }
                R.id.mode_rb_microphone -> {
                    findViewById<RadioButton>(R.id.mode_rb_mute).isChecked = false
                    findViewById<RadioButton>(R.id.mode_rb_internal_audio).isChecked = false
                }
                R.id.mode_ll_internal_audio -> {
                    if (!findViewById<RadioButton>(R.id.mode_rb_internal_audio).isChecked) {
                        findViewById<RadioButton>(R.id.mode_rb_internal_audio).isChecked = true
                        findViewById<RadioButton>(R.id.mode_rb_mute).isChecked = false
                        findViewById<RadioButton>(R.id.mode_rb_microphone).isChecked = false
                    }
                }
                R.id.mode_rb_internal_audio -> {
                    findViewById<RadioButton>(R.id.mode_rb_mute).isChecked = false
                    findViewById<RadioButton>(R.id.mode_rb_microphone).isChecked = false
                }
            }
        }
        findViewById<TextView>(R.id.dialog_audio_record_mode_tv_ok).setOnClickListener(onClickListener)
        findViewById<RadioButton>(R.id.mode_rb_mute).setOnClickListener(onClickListener)
        findViewById<RadioButton>(R.id.mode_rb_microphone).setOnClickListener(onClickListener)
        findViewById<RadioButton>(R.id.mode_rb_internal_audio).setOnClickListener(onClickListener)
        findViewById<LinearLayout>(R.id.mode_ll_mute).setOnClickListener(onClickListener)
        findViewById<LinearLayout>(R.id.mode_ll_microphone).setOnClickListener(onClickListener)
        findViewById<LinearLayout>(R.id.mode_ll_internal_audio).setOnClickListener(onClickListener)
    }

    /**
     * Use this instead of plain show(). It sets the lateinit listener before show() triggers
     * onCreate, and OK reads that listener, so a dialog shown without it would throw
     * UninitializedPropertyAccessException on confirm unless the mode stays unchanged.
     */
    fun showWithMode(mode: Int, switchModeListener: SwitchModeListener) {
        this.mode = mode
        this.switchModeListener = switchModeListener
        show()
        window?.let {
            val layoutParams = it.attributes
            // Width is 82% of the screen width truncated to an int, so 1080 px gives 885 (885.6
            // truncated); height wraps the content. The background is picked after show() with the
            // same themeMode 2 test as initTheme.
            layoutParams.width = (AndroidUtils.getScreenWidth() * 0.82f).toInt()
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            it.attributes = layoutParams
            if (themeMode == 2) {
                it.setBackgroundDrawableResource(R.drawable.dialog_white_bg_shape)
            } else {
                it.setBackgroundDrawableResource(R.drawable.dialog_black_bg_shape)
            }
        }
    }
}
