/*
 * Shows a guide screen that asks the user for the draw-over-other-apps permission and offers a
 * "don't ask again" checkbox. initPermission builds two 1200 ms slide animations, one for the hand
 * image and one for the colored circle, and mirrors their direction in right-to-left layouts. The
 * hand animation's listener drives a loop: on start it shows the "off" backgrounds, on end it
 * shows the "on" backgrounds, waits 300 ms and restarts both animations. Allow either starts the
 * system request through OverlayPermission or closes at once if the permission is already granted.
 * No allow, and any result with request code 1, just close the screen.
 */
package com.fenvaro.screen.ui.activity

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.fenvaro.promotion.ads.helper.AdsHelper
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.base.BaseActivity
import com.fenvaro.screen.ui.utils.dpToPx
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import permission.OverlayPermission
import app.player.PlayerSettings
import app.viewmodel.AppViewModel

/**
 * Xin quyền hiển thị trên màn hình khác (SYSTEM_ALERT_WINDOW)
 * Đồng thời hiển thị hướng dẫn + nút "không hỏi lại".
 */
class RequestFloatingWindowPermissionActivity : BaseActivity() {
    private val viewModel: AppViewModel by lazy {
        ViewModelProvider(this).get(AppViewModel::class.java)
    }
    /**
     * handAnimation moves iv_hand and handScAnimation moves view_color_circle; both are kept as
     * fields so the end listener can restart them and onDestroy can cancel them.
     */
    private var handAnimation: TranslateAnimation? = null
    private var handScAnimation: TranslateAnimation? = null

    override fun getLayoutId(): Int = R.layout.activity_request_floating_window_permission

    override fun initPermission() {
        super.initPermission()
        // Animation hướng dẫn
        val isRtl = isRtlLayout(this)
        // getDimension returns pixels. In left-to-right layouts the circle slides right from 0 to
        // the full width; in right-to-left it slides left. For example, with a width of 100 px at
        // density 2 (17 dp = 34 px, 15 dp = 30 px), it moves from 66 px to -30 px.
        handScAnimation = if (!isRtl) {
            TranslateAnimation(0f, resources.getDimension(R.dimen.float_move_width_sc), 0f, 0f)
        } else {
            TranslateAnimation(
                resources.getDimension(R.dimen.float_move_width_sc) - dpToPx(this, 17),
                -dpToPx(this, 15).toFloat(), 0f, 0f
            )
        }
        handScAnimation?.duration = 1200
        // fillAfter keeps the view at its end position, so it stays in the "on" place during the
        // 300 ms pause before the restart.
        handScAnimation?.fillAfter = true

        handAnimation = if (!isRtl) {
            TranslateAnimation(0f, resources.getDimension(R.dimen.float_move_width), 0f, 0f)
        } else {
            TranslateAnimation(
                resources.getDimension(R.dimen.float_move_width) - dpToPx(this, 17),
                -dpToPx(this, 15).toFloat(), 0f, 0f
            )
        }
        handAnimation?.duration = 1200
        handAnimation?.fillAfter = true

        // Both animations start together; after that, only the hand animation's end listener
        // restarts them.
        startHandScAnimation()
        startHandAnimation()
    }

    override fun initOther() {
        super.initOther()
        // Click listeners (nút Allow/No allow, và checkbox "Không hỏi lại")
        val click = View.OnClickListener { v -> onButtonClick(v) }
        // Both buttons share one listener that dispatches on the view id.
        findViewById<TextView>(R.id.tvAllow).setOnClickListener(click)
        findViewById<TextView>(R.id.tvNoAllow).setOnClickListener(click)

        findViewById<CheckBox>(R.id.cbNoMore)
            .setOnCheckedChangeListener { buttonView, isChecked -> onNoMoreChanged(buttonView, isChecked) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing and cancelling stop the loop. Because lifecycleScope is cancelled on destroy, a
        // restart still waiting in delay never runs either.
        findViewById<ImageView>(R.id.iv_hand)?.clearAnimation()
        handAnimation?.cancel()
        handAnimation = null

        handScAnimation?.cancel()
        handScAnimation = null
    }

    // --- Buttons ---
    private fun onButtonClick(view: View) {
        when (view.id) {
            R.id.tvAllow -> checkOverlayPermission()
            R.id.tvNoAllow -> onDenied()
        }
    }

    /**
     * Restarting in onAnimationEnd fires onAnimationStart again, which puts the backgrounds back
     * to "off", so each cycle goes off, slide, on, 300 ms pause, off again.
     */
    private fun startHandAnimation() {
        handAnimation?.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
                // lifecycleScope runs on the main thread, so the views can be changed directly
                // here.
                lifecycleScope.launch {
                    findViewById<View>(R.id.view_sc_off_bg).setBackgroundResource(R.drawable.sc_off_bg_shape)
                    findViewById<View>(R.id.view_color_circle).setBackgroundResource(R.drawable.sc_off_circle_shape)
                }
            }

            override fun onAnimationEnd(animation: Animation?) {
                lifecycleScope.launch {
                    findViewById<View>(R.id.view_sc_off_bg).setBackgroundResource(R.drawable.sc_on_bg_shape)
                    findViewById<View>(R.id.view_color_circle).setBackgroundResource(R.drawable.sc_on_circle_shape)
                    // delay suspends without blocking the main thread, which keeps the "on" state
                    // visible for 300 ms.
                    delay(300)
                    // The circle animation is restarted here as well, because its own end listener
                    // does nothing to restart it.
                    findViewById<ImageView>(R.id.iv_hand)
                        .startAnimation(handAnimation)
                    findViewById<View>(R.id.view_color_circle)
                        .startAnimation(handScAnimation)
                }
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })
        findViewById<ImageView>(R.id.iv_hand).startAnimation(handAnimation)
    }

    private fun startHandScAnimation() {
        // This animation's listener takes no part in the loop; the hand animation's end listener
        // is what restarts it.
        handScAnimation?.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                lifecycleScope.launch {
                }
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })
        findViewById<View>(R.id.view_color_circle).startAnimation(handScAnimation)
    }

    // --- Permission flow ---
    private fun checkOverlayPermission() {
        // The skip call runs only on the path that leaves for the system request, and before it.
        // When the permission is already granted, the screen just closes.
        if (!OverlayPermission.hasPermission(this)) {
            AdsHelper.getInstance(this.application).skipNextAppOpenAd()
            OverlayPermission.requestPermission(this)
        } else {
            closeActivity()
        }
    }

    private fun onDenied() {
        closeActivity()
    }

    /**
     * Closes whether or not the permission was granted; the result is not inspected.
     */
    private fun onOverlayResult() {
        closeActivity()
    }

    /**
     * The checkbox is stored straight into PlayerSettings.noMoreRequestFloatingWindow; unchecking writes
     * false.
     */
    private fun onNoMoreChanged(buttonView: CompoundButton, isChecked: Boolean) {
        PlayerSettings.setNoMoreRequestFloatingWindow(isChecked)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode and data are ignored. Any other request code leaves the screen open.
        if (requestCode == 1) {
            onOverlayResult()
        }
    }

    private fun closeActivity() {
        finish()
    }

    /**
     * Right-to-left only when the app declares RTL support and the default locale's direction is
     * RTL. An RTL locale without the manifest flag still gets the left-to-right animations.
     */
    private fun isRtlLayout(ctx: Context): Boolean {
        val flag = (ctx.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_SUPPORTS_RTL) != 0
        val dir = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) ==
                View.LAYOUT_DIRECTION_RTL
        return flag && dir
    }
}
