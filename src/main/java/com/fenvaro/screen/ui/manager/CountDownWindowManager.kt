/*
 * Shows a countdown overlay window, one at a time. show gets the WindowManager, builds overlay
 * layout params, creates a CountDownView, positions it and adds it. When the view's countdown
 * listener fires, the view is removed, the stored callback runs and isShowing is cleared so that
 * show can add a new view.
 */
package com.fenvaro.screen.ui.manager

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.WindowManager
import app.util2.AndroidUtils
import com.fenvaro.screen.ui.utils.isPortrait
import com.fenvaro.screen.ui.view.CountDownView

/**
 * 倒计时悬浮窗管理器
 */
internal object CountDownWindowManager {

    /**
     * lateinit fields: show sets windowManager before initCountDownView reads it, and dismissal
     * relies on all three being set.
     */
    private lateinit var windowManager: WindowManager
    private lateinit var countDownViewParams: WindowManager.LayoutParams
    private lateinit var countDownView: CountDownView

    /**
     * Stops show from adding a second view until the current one is dismissed.
     */
    private var isShowing = false
    private var countDownCallback: (() -> Unit)? = null

    /**
     * Called only from the listener set in initCountDownView. The view is removed before the
     * callback runs.
     */
    private fun dismissCountDownView() {
        windowManager.removeView(countDownView)
        countDownCallback?.invoke()
        isShowing = false
    }

    private fun initCountDownView(context: Context) {
        countDownViewParams = WindowManager.LayoutParams()

        applyWindowParams(countDownViewParams)

        countDownView = CountDownView(context)
        countDownView.setCountDownListener {
            dismissCountDownView()
        }
        positionCountDownView(
            context,
            countDownView.viewWidth.toInt(),
            countDownView.viewHeight.toInt(),
            countDownViewParams
        )

        windowManager.addView(countDownView, countDownViewParams)
    }

    private fun positionCountDownView(
        context: Context,
        width: Int,
        height: Int,
        layoutParams: WindowManager.LayoutParams
    ) {
        var x = 0
        var y = 0
        // Portrait example: screenWidth 1080 and width 300 give x = 540 - 150 = 390, and
        // screenHeight 2400 gives y = 600. In landscape, x uses screenHeight and y uses
        // screenWidth.
        if (context.isPortrait()) {
            x = (AndroidUtils.screenWidth / 2) -  (width / 2)
            y = ( AndroidUtils.screenHeight / 4)
        } else {
            x = ( AndroidUtils.screenHeight / 2) - (width / 2 )
            y = ( AndroidUtils.screenWidth / 4)
        }
        // With LEFT|TOP gravity, x and y are offsets from the top-left corner.
        layoutParams.gravity = Gravity.LEFT or Gravity.TOP
        layoutParams.x = x
        layoutParams.y = y
        layoutParams.width = width
        layoutParams.height = height
    }

    private fun applyWindowParams(layoutParams: WindowManager.LayoutParams) {
        // TYPE_APPLICATION_OVERLAY is needed from API 26 onward. Older releases use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE
        }
        // 不获取焦点
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        // 背景透明
        layoutParams.format = PixelFormat.RGBA_8888

    }

    fun show(context: Context, callback: (() -> Unit)?) {
        if (!isShowing) {
            windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            initCountDownView(context)
            countDownCallback = callback
            isShowing = true
        }
    }
}
