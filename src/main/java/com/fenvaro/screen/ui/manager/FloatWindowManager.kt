/*
 * Keeps one floating ball and at most one action menu as overlay windows above other apps, all
 * held in this object's fields. showFloatWindows adds the ball once. A tap on the ball toggles the
 * menu beside it, a drag moves the ball, and a release snaps it to its edge. The menu's actions
 * drive RecorderController or send broadcasts. hideFloatWindow detaches both views and clears the
 * fields, so a later showFloatWindows starts over, while hideFloatWindows and resetFloatWindows
 * only change visibility. Whether the ball is up is published through shown.
 */
package com.fenvaro.screen.ui.manager

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenvaro.screen.ui.activity.MainActivity
import com.fenvaro.screen.ui.view.RecordFloatDragView
import com.fenvaro.screen.ui.view.RecordFloatView
import app.player.BroadcastSender
import recorder.RecorderController
import display.ScreenUtils

/**
 * The record ball: a RecordFloatDragView docked at a screen edge; tapping it opens the
 * RecordFloatView menu beside it (home or stop, record/pause/continue, settings, paint, exit). One per process.
 */
@SuppressLint("StaticFieldLeak")
object FloatWindowManager {
    private var windowManager: WindowManager? = null
    private var dragView: RecordFloatDragView? = null
    private var menuView: RecordFloatView? = null
    /**
     * Reused for every add and layout update of the ball. Its x and y are the ball's position in
     * pixels from the top-left corner.
     */
    private val dragParams = WindowManager.LayoutParams()
    private val menuParams = WindowManager.LayoutParams()
    /**
     * Read by observers through observeShown.
     */
    private val shown = MutableLiveData(false)

    private fun applyOverlayParams(params: WindowManager.LayoutParams) {
        // From Android O on, overlays must use TYPE_APPLICATION_OVERLAY, and TYPE_SYSTEM_ALERT is
        // not allowed for apps.
        params.type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            @Suppress("DEPRECATION")
            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
        }
        // The overlay never takes key focus, so keys still reach the app below.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        params.format = PixelFormat.RGBA_8888
        // Makes x and y offsets from the top-left corner of the screen.
        params.gravity = Gravity.TOP or Gravity.START
    }

    fun observeShown(): LiveData<Boolean> = shown

    fun setShown(value: Boolean) {
        // postValue may be called from any thread. Observers get the value later, on the main
        // thread.
        shown.postValue(value)
    }

    fun showFloatWindows(context: Context) {
        // Only one ball: repeated calls do nothing until hideFloatWindow has cleared dragView.
        if (dragView != null) return
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager = wm
        val ball = RecordFloatDragView(context)
        applyOverlayParams(dragParams)
        dragParams.width = ball.viewWidth
        dragParams.height = ball.viewHeight
        dragParams.x = 0
        // Centres the ball vertically. For example, a 2000 px screen and a 100 px ball give y =
        // 1000 - 50 = 950.
        dragParams.y = ScreenUtils.getScreenHeight() / 2 - ball.viewHeight / 2
        ball.setCallbacks({ toggleMenu(context) }, { x, y, _, _ ->
            dragParams.x = x.toInt()
            dragParams.y = y.toInt()
            updateLayout(ball, dragParams)
        }, { _, _ -> dockBall(ScreenUtils.getScreenWidth()) })
        dragView = ball
        try {
            // A failed add is only printed, and the ball is still marked as shown.
            wm.addView(ball, dragParams)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        setShown(true)
    }

    private fun toggleMenu(context: Context) {
        val existing = menuView
        // A second tap closes the open menu and detaches it from the recorder.
        if (existing != null) {
            RecorderController.removeListener(existing)
            removeView(existing)
            menuView = null
            return
        }
        val menu = RecordFloatView(context)
        // Each action follows the icon RecordFloatView draws in its slot: the start slot shows
        // record, pause (while recording) or continue; the home slot shows end while a recording runs.
        menu.setActionListeners(
            homeClick = {
                if (RecorderController.isRecording() || RecorderController.isPaused()) {
                    RecorderController.stop()
                } else {
                    context.startActivity(
                        Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            },
            settingClick = { BroadcastSender.send(context, Intent("more_setting")) },
            startClick = {
                when {
                    RecorderController.isPaused() -> RecorderController.resume()
                    RecorderController.isRecording() -> RecorderController.pause()
                    else -> BroadcastSender.send(context, Intent("notify_screen_record_permission"))
                }
            },
            iconClick = { expanded -> if (!expanded) toggleMenu(context) },
            paintClick = { BroadcastSender.send(context, Intent("notify_paint_permission")) },
            streamClick = {},
            exitClick = { hideFloatWindow() }
        )
        // The menu fans out from the edge the ball is docked at, its record icon over the ball.
        val right = dragView?.location == RecordFloatDragView.Location.RIGHT
        menu.layoutAll(if (right) RecordFloatDragView.Location.RIGHT else RecordFloatDragView.Location.LEFT)
        applyOverlayParams(menuParams)
        menuParams.width = menu.viewWidth
        menuParams.height = menu.viewHeight
        // On the right, the menu's right edge lines up with the ball's. A ball at x 980 that is
        // 100 px wide, with a 400 px menu, gives 980 + 100 - 400 = 680. On the left, both start at
        // the ball's x.
        menuParams.x = if (right) dragParams.x + (dragView?.viewWidth ?: 0) - menu.viewWidth else dragParams.x
        // Centres the menu on the ball's top edge. For example, ball y 900 and menu height 300
        // give 900 - 150 = 750.
        menuParams.y = dragParams.y - menu.viewHeight / 2
        menuView = menu
        try {
            windowManager?.addView(menu, menuParams)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun dockBall(screenWidth: Int) {
        val ball = dragView ?: return
        // Keeps a right-docked ball fully on screen. For example, 1080 - 100 = 980.
        dragParams.x = if (ball.location == RecordFloatDragView.Location.RIGHT) {
            screenWidth - ball.viewWidth
        } else 0
        // Redraws the ball's icon for the side it now sits on.
        ball.setRecorderIcon(ball.location)
        updateLayout(ball, dragParams)
    }

    private fun updateLayout(view: View, params: WindowManager.LayoutParams) {
        try {
            windowManager?.updateViewLayout(view, params)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun removeView(view: View) {
        try {
            windowManager?.removeView(view)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun hideFloatWindow() {
        // Each view is detached from the recorder before it leaves the window manager.
        menuView?.let {
            RecorderController.removeListener(it)
            removeView(it)
        }
        dragView?.let {
            // Drops the ball's pending messages before it is removed.
            it.clearPendingMessages()
            RecorderController.removeListener(it)
            removeView(it)
        }
        menuView = null
        dragView = null
        setShown(false)
    }

    /** Hidden while a screenshot is taken; resetFloatWindows shows them again. */
    fun hideFloatWindows() {
        // The views stay attached with their layout unchanged, so resetFloatWindows brings them
        // back in place.
        dragView?.visibility = View.INVISIBLE
        menuView?.visibility = View.INVISIBLE
    }

    fun resetFloatWindows() {
        dragView?.visibility = View.VISIBLE
        menuView?.visibility = View.VISIBLE
    }

    /**
     * Snaps the ball to its edge again for the current screen size.
     */
    fun resetPortrait() = dockBall(ScreenUtils.getScreenWidth())

    fun resetLandscape() = dockBall(ScreenUtils.getScreenHeight())
}
