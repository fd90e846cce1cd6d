/*
 * Shows a settings dialog with three toggles and a close button: a screenshot ball, a hand-paint
 * ball and a camera float. It uses white styling when mTheme is 2 and black otherwise. onCreate
 * inflates the layout, seeds two switches, tints the views, then sends every click through one
 * listener to handleClick, which picks a private action by view id. Each toggle action flips its
 * switch, starts or stops the matching feature, and 300 ms later closes through closeDialog and
 * dismissAndFinish. Callers show it with showDialog, which sizes the window only after show().
 */
package com.fenvaro.screen.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import app.player.BroadcastSender
import app.player.DrawableUtils
import app.util2.AndroidUtils
import app.util2.SettingsManager
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.activity.CameraXActivity
import com.fenvaro.screen.ui.manager.FloatShotBallWindowManager
import com.fenvaro.screen.ui.view.CameraFloatManager
import com.fenvaro.screen.ui.view.HandPaintBallManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SettingDialog(context: Context, private val mTheme: Int) :
    Dialog(context) {

    private lateinit var activity: Activity

    init {
        // The constructor context must be an Activity; any other Context makes this cast throw
        // ClassCastException when the dialog is built.
        activity = context as Activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature must run before setContentView in setupViews, and setupViews must
        // come before applyTheme and bindClickListeners because both look up views in the inflated
        // layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setupViews()
        applyTheme()
        initExtra()
        bindClickListeners()
    }

    private fun setupViews() {
        setContentView(R.layout.dialog_setting)
        // The screenshot switch is read from getShotBallEnabled here and in refreshScreenShotSwitch,
        // while a tap writes it through setShotBallEnabled.
        findViewById<SwitchCompat>(R.id.sc_screen_shot).isChecked =
            SettingsManager.getShotBallEnabled()
        // This switch reflects whether the ball is on screen right now, not a stored setting. The
        // camera switch is left as laid out until setCameraChecked is called.
        findViewById<SwitchCompat>(R.id.sc_hand_paint_Value).isChecked =
            HandPaintBallManager.isShowing()
    }

    private fun applyTheme() {
        val backDrawable = ResourcesCompat.getDrawable(
            context.resources, R.mipmap.saved_ic_back, null
        )
        val nextDrawable = ResourcesCompat.getDrawable(
            context.resources, R.mipmap.setting4_next, null
        )

        // Theme 2 uses the white dialog style, anything else the black one
        if (mTheme == 2) {
            findViewById<TextView>(R.id.tv_title).setTextColor(context.resources.getColor(R.color.app_title_color))
            findViewById<ImageView>(R.id.btn_close).setImageDrawable(
                DrawableUtils.tint(
                    backDrawable,
                    context.resources.getColor(R.color.app_title_color)
                )
            )
            findViewById<TextView>(R.id.tv_hand_paint_content)
                .setTextColor(context.resources.getColor(R.color.app_title_color))
            findViewById<TextView>(R.id.tv_camera)
                .setTextColor(context.resources.getColor(R.color.app_title_color))
            findViewById<TextView>(R.id.tv_screen_shot)
                .setTextColor(context.resources.getColor(R.color.app_title_color))
            findViewById<SwitchCompat>(R.id.sc_hand_paint_Value).setTrackResource(
                R.drawable.theme_white_switch_track_selector
            )
            findViewById<SwitchCompat>(R.id.sc_camera).setTrackResource(
                R.drawable.theme_white_switch_track_selector
            )
            findViewById<SwitchCompat>(R.id.sc_screen_shot).setTrackResource(
                R.drawable.theme_white_switch_track_selector
            )
        } else {
            findViewById<TextView>(R.id.tv_title).setTextColor(context.resources.getColor(R.color.black_theme_big_text))
            findViewById<ImageView>(R.id.btn_close).setImageDrawable(
                DrawableUtils.tint(
                    backDrawable,
                    context.resources.getColor(R.color.black_theme_icon)
                )
            )
            findViewById<TextView>(R.id.tv_hand_paint_content)
                .setTextColor(context.resources.getColor(R.color.black_theme_big_text))
            findViewById<TextView>(R.id.tv_camera)
                .setTextColor(context.resources.getColor(R.color.black_theme_big_text))
            findViewById<TextView>(R.id.tv_screen_shot)
                .setTextColor(context.resources.getColor(R.color.black_theme_big_text))

            findViewById<SwitchCompat>(R.id.sc_hand_paint_Value).setTrackResource(
                R.drawable.theme_black_switch_track_selector
            )
            findViewById<SwitchCompat>(R.id.sc_camera).setTrackResource(
                R.drawable.theme_black_switch_track_selector
            )
            findViewById<SwitchCompat>(R.id.sc_screen_shot).setTrackResource(
                R.drawable.theme_black_switch_track_selector
            )
        }
    }

    private fun bindClickListeners() {
        // One listener serves all four targets and handleClick tells them apart by view id. The
        // context passed here is the dialog's own context, which need not be the Activity given to
        // the constructor.
        val listener = View.OnClickListener { handleClick(this, context, it) }
        findViewById<ImageView>(R.id.btn_close).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.screen_shot_layout).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.hand_paint_layout).setOnClickListener(listener)
        findViewById<ConstraintLayout>(R.id.layout_camera).setOnClickListener(listener)
    }

    /**
     * Runs only after show(), because the window attributes are set once the dialog exists on
     * screen. Width is 82% of the value returned by AndroidUtils.getScreenWidth(), for example
     * 1000 gives 820, and height wraps the content.
     */
    private fun setupWindow() {
        window?.apply {
            val layoutParams = attributes.apply {
                width = (AndroidUtils.getScreenWidth() * 0.82f).toInt()
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
            attributes = layoutParams
            // The background follows the same mTheme rule as applyTheme, so a new theme value has
            // to be handled in both places.
            if (mTheme == 2) {
                setBackgroundDrawableResource(R.drawable.dialog_white_bg_shape)
            } else {
                setBackgroundDrawableResource(R.drawable.dialog_black_bg_shape)
            }
        }
    }

    fun showDialog(context: Context) {
        // setCancelable(true) lets the back key cancel the dialog; the first show() also runs
        // onCreate, so views exist before setupWindow.
        setCancelable(true)
        show()
        setupWindow()
    }

    private fun initExtra() {

    }

    /**
     * Lets callers sync the camera switch, which setupViews never seeds. It only works after
     * onCreate has inflated the layout, since the switch is looked up there.
     */
    fun setCameraChecked(checked: Boolean) {
        findViewById<SwitchCompat>(R.id.sc_camera).isChecked = checked
    }

    fun setHandPaintChecked(checked: Boolean) {
        findViewById<SwitchCompat>(R.id.sc_hand_paint_Value).isChecked = checked
    }

    /**
     * Re-reads the persisted flag so the switch matches SettingsManager again after it was changed
     * elsewhere.
     */
    fun refreshScreenShotSwitch() {
        findViewById<SwitchCompat>(R.id.sc_screen_shot).isChecked =
            SettingsManager.getShotBallEnabled()
    }

    companion object {

        /**
         * This is the public route to the private dismissAndFinish, and each toggle action's
         * delayed close goes through it.
         */
        fun closeDialog(dialog: SettingDialog, context: Context) {
            dialog.dismissAndFinish(context)
        }

        private fun handleClick(dialog: SettingDialog, context: Context, view: View) {
            when (view.id) {
                R.id.btn_close -> {
                    dialog.dismissAndFinish(context)
                }

                R.id.screen_shot_layout -> {
                    dialog.showScreenShot(context)
                }

                R.id.hand_paint_layout -> {
                    dialog.showHandPaintBall(context)
                }

                R.id.layout_camera -> {
                    // The camera action gets the application context, which is never an Activity,
                    // so its delayed close dismisses the dialog without finishing anything.
                    dialog.openCamera(context.applicationContext)
                }
            }
        }

    }

    private fun dismissAndFinish(context: Context) {
        if (isShowing) {
            // Handler() binds to the current thread's Looper, so the dismiss is queued and runs
            // after the current click or coroutine step returns. isShowing is checked when
            // posting, not when the dismiss runs.
            Handler().post { dismissDialog(this) }
        }
        // Finishes the context only when it is an Activity not already finishing; for any other
        // Context only the dialog closes.
        if (context is Activity && !context.isFinishing) {
            context.finish()
        }
    }

    /**
     * Example: with the switch off, a tap turns it on, stores true, sends change_setting and then
     * notify_screen_open_shot. A second tap stores false, sends change_setting and removes the
     * overlay.
     */
    private fun showScreenShot(context: Context) {
        findViewById<SwitchCompat>(R.id.sc_screen_shot).isChecked =
            !findViewById<SwitchCompat>(R.id.sc_screen_shot).isChecked

        SettingsManager.setShotBallEnabled(
            findViewById<SwitchCompat>(R.id.sc_screen_shot).isChecked
        )

        // change_setting goes out on every tap, before the step that depends on the new state.
        BroadcastSender.send(context, Intent("change_setting"))

        if (findViewById<SwitchCompat>(R.id.sc_screen_shot).isChecked) {
            BroadcastSender.send(context, Intent("notify_screen_open_shot"))
        } else {
            FloatShotBallWindowManager.dismissOverlay()
        }

        // Close the dialog after a short delay
        CoroutineScope(Dispatchers.Main).launch {
            // The scope is not tied to the dialog's lifetime, so the close still runs after 300 ms
            // even if the dialog was already dismissed another way.
            delay(300)
            closeDialog(this@SettingDialog, context)
        }

    }

    private fun openCamera(context: Context) {
        // The flip and the action are decided separately: the flip uses the switch's own state,
        // while the action uses whether CameraFloatManager reports the float as showing.
        findViewById<SwitchCompat>(R.id.sc_camera).isChecked =
            !findViewById<SwitchCompat>(R.id.sc_camera).isChecked

        if (CameraFloatManager.isShowing()) {
            CameraFloatManager.getOrCreateInstance().closeCamera()
        } else {
            CameraXActivity.start(context)
        }
        CoroutineScope(Dispatchers.Main).launch {
            delay(300)
            closeDialog(this@SettingDialog, context)
        }
    }

    private fun showHandPaintBall(context: Context) {

        // The switch state decides whether this tap turns the feature off or on.
        // HandPaintBallManager is only asked so the ball is not closed or shown twice.
        if (findViewById<SwitchCompat>(R.id.sc_hand_paint_Value).isChecked) {
            findViewById<SwitchCompat>(R.id.sc_hand_paint_Value).isChecked = false
            SettingsManager.setHandPaintEnabled(false)

            if (HandPaintBallManager.isShowing()) {
                HandPaintBallManager.getOrCreateInstance().closeBall()
            }
        } else {
            // An exception from showBall is printed and swallowed, and by then the switch and the
            // stored setting are already true.
            try {
                findViewById<SwitchCompat>(R.id.sc_hand_paint_Value).isChecked = true
                SettingsManager.setHandPaintEnabled(true)
                if (!HandPaintBallManager.isShowing()) {
                    HandPaintBallManager.getOrCreateInstance()
                        .showBall(context.applicationContext)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Same 300 ms delayed close on the main thread as the other two toggles.
        CoroutineScope(Dispatchers.Main).launch {
            delay(300)
            closeDialog(this@SettingDialog, context)
        }
    }


    private fun dismissDialog(dialog: SettingDialog) {
        dialog.dismiss()
    }

}
