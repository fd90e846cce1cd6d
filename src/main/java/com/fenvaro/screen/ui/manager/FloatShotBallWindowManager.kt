/*
 * Shows a floating screenshot ball as system overlay windows, with a cancel target that slides up
 * from the bottom edge while the ball is dragged. All state lives in companion fields: showOverlay
 * must run first, because it gets the WindowManager, adds the ball and builds the background view,
 * cancel view and animators that every later call uses. Touch callbacks from the ball move it,
 * show or hide the cancel target, and on release either dismiss everything or snap the ball to a
 * side edge. Two ValueAnimators carry the slide and snap motions, and each frame is pushed through
 * updateViewLayout.
 */
package com.fenvaro.screen.ui.manager

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.MutableLiveData
import app.player.BroadcastSender
import display.ScreenUtils
import app.util2.SettingsManager
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.utils.dpToPx
import com.fenvaro.screen.ui.utils.hasStoragePermission
import com.fenvaro.screen.ui.utils.isPortrait
import com.fenvaro.screen.ui.utils.showToast
import com.fenvaro.screen.ui.view.CancelFloatView
import com.fenvaro.screen.ui.view.RecordFloatDragViewShot
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import recorder.RecorderController

/**
 * Lint is silenced here because the views below, and the Context their listeners capture, are held
 * in static companion fields for as long as the overlay lives.
 */
@SuppressLint("StaticFieldLeak")
class FloatShotBallWindowManager {
    /**
     * Every field here is lateinit and is first set inside showOverlay, so the private helpers can
     * only run after it.
     */
    companion object {
        private lateinit var windowManager: WindowManager
        private lateinit var dragViewParams: WindowManager.LayoutParams
        private lateinit var dragView: RecordFloatDragViewShot
        private lateinit var bgViewParams: WindowManager.LayoutParams
        /**
         * Guards showOverlay against adding the windows twice and dismissOverlay against removing
         * windows that were never added.
         */
        private var overlayShowing: Boolean = false
        /**
         * Taken from showOverlay's argument; the init helpers read it to choose which ScreenUtils
         * dimension is horizontal.
         */
        private var landscape: Boolean = false
        private lateinit var dragViewAnimator: ValueAnimator
        private lateinit var cancelViewAnimator: ValueAnimator
        private lateinit var bgView: View
        private lateinit var cancelFloatViewParams: WindowManager.LayoutParams
        private lateinit var cancelFloatView: CancelFloatView
        /**
         * Gets true when the overlay opens and false when it is dismissed, posted so callers on
         * any thread can update observers.
         */
        private val screenshotState = MutableLiveData<Boolean>()

        /**
         * Gives each overlay window its shared base: TYPE_APPLICATION_OVERLAY on API 26 and later,
         * TYPE_SYSTEM_ALERT below that. FLAG_NOT_FOCUSABLE lets key input go to the app
         * underneath. The flags are assigned rather than OR-ed in, so a caller that needs more
         * flags must set them after this call, as initBgView does.
         */
        private fun applyOverlayParams(params: WindowManager.LayoutParams) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                @Suppress("DEPRECATION")
                params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
            }
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            params.format = PixelFormat.RGBA_8888
        }

        /**
         * Runs the slide animation only when the requested state differs from cancelFloatView's
         * show flag, so repeated move events do not restart it. The flag is set before the
         * animator starts because the start and end listeners read it to decide whether to add or
         * remove the window.
         */
        private fun updateCancelView(context: Context, show: Boolean) {
            if (show) {
                if (!cancelFloatView.isShow()) {
                    cancelFloatView.show = true
                    // Showing slides the view's y from the screen's bottom edge up to the
                    // configured cancel height. In landscape, getScreenWidth stands in for the
                    // vertical extent.
                    if (isPortrait(context)) {
                        animateCancelViewHeight(
                            ScreenUtils.getScreenHeight(),
                            cancelFloatView.portraitCancelHeight,
                            show
                        )
                    } else {
                        animateCancelViewHeight(
                            ScreenUtils.getScreenWidth(),
                            cancelFloatView.landscapeCancelHeight,
                            show
                        )
                    }
                }
            } else {
                if (cancelFloatView.isShow()) {
                    cancelFloatView.show = false
                    // Hiding runs the same motion in reverse, from the cancel height back down to
                    // the bottom edge.
                    if (isPortrait(context)) {
                        animateCancelViewHeight(
                            cancelFloatView.portraitCancelHeight,
                            ScreenUtils.getScreenHeight(),
                            show
                        )
                    } else {
                        animateCancelViewHeight(
                            cancelFloatView.landscapeCancelHeight,
                            ScreenUtils.getScreenWidth(),
                            show
                        )
                    }
                }
            }
        }

        /**
         * The show argument is not read here. Whether the window is added or removed is decided by
         * CancelViewAnimatorListener from cancelFloatView's show flag.
         */
        private fun animateCancelViewHeight(
            from: Int,
            to: Int,
            show: Boolean
        ) {
            // Cancelling first stops a running slide, so the new range starts cleanly instead of
            // two slides fighting over the same params.
            cancelViewAnimator.cancel()
            cancelViewAnimator.setIntValues(from, to)
            cancelViewAnimator.duration = 150
            cancelViewAnimator.repeatCount = 0
            cancelViewAnimator.start()
        }


        /**
         * 动画移动指定的View
         */
        private fun animateDragView(start: Int, end: Int, direction: RecordFloatDragViewShot.Location) {
            // Snaps take 150 ms with linear timing. The update listener is replaced on every call
            // so only the newest direction drives the frames.
            dragViewAnimator.cancel()
            dragViewAnimator.setIntValues(start, end)
            dragViewAnimator.duration = 150
            dragViewAnimator.repeatCount = 0
            dragViewAnimator.removeAllUpdateListeners()
            dragViewAnimator.addUpdateListener {
                updateDragViewPosition(direction, it)
            }
            dragViewAnimator.start()
        }

        /**
         * For RIGHT, half the ball's width is subtracted from each animated value, so the ball
         * stops half past the right edge. With a 1080 px target and a 120 px ball, the last frame
         * puts x at 1020. The first frame also jumps 60 px left of the start value.
         */
        private fun updateDragViewPosition(direction: RecordFloatDragViewShot.Location, animation: ValueAnimator,) {
            if (direction == RecordFloatDragViewShot.Location.RIGHT) {
                val x = (animation.animatedValue as Int) - dragView.width / 2

                dragViewParams.x = x
            } else {
                dragViewParams.x = animation.animatedValue as Int
            }

            // Each frame can arrive after the view has been removed. updateViewLayout then throws,
            // and the exception is only printed.
            try {
                windowManager.updateViewLayout(dragView, dragViewParams)
            } catch ( e: Exception) {
                e.printStackTrace()
            }
        }

        private fun onDragViewMoved(context: Context, x: Int, y: Int) {

            // Move events may still arrive after dismissOverlay has detached the ball, and
            // updateViewLayout would throw on a detached view.
            if (!dragView.isAttachedToWindow) {
                return
            }

            dragViewParams.x = x
            dragViewParams.y = y
            windowManager.updateViewLayout(dragView, dragViewParams)

            // Both views switch their highlight together, so the ball and the target always agree
            // on whether a release would dismiss.
            if (isInCancelArea(context, x, y)) {
                cancelFloatView.showCancel()
                dragView.showEmptyIcon()
            } else {
                cancelFloatView.hideCancel()
                dragView.hideEmptyIcon()
            }
        }

        /**
         * A true isMoved means the finger was lifted and the ball snaps to its edge. False means
         * the ball tracks the finger to x, y.
         */
        private fun onDragPositionChanged(context: Context, isMoved: Boolean, x: Int, y: Int) {
            if (isMoved) {
                snapDragViewToEdge(context, x, y)
            } else {
                onDragViewMoved(context, x, y)
            }
        }

        /**
         * 让悬浮球回到指定边界
         */
        private fun snapDragViewToEdge(context: Context, x: Int, y: Int) {
            // The side comes from dragView.location, not from x. The ball leaves from the current
            // x and ends at 0 or at the right edge. A location that is neither LEFT nor RIGHT
            // starts no animation, but the icon is still updated.
            if (dragView.location == RecordFloatDragViewShot.Location.LEFT) {
                animateDragView(x, 0, RecordFloatDragViewShot.Location.LEFT)
            } else if (dragView.location == RecordFloatDragViewShot.Location.RIGHT) {
                val screenWidth =
                    if (isPortrait(context)) ScreenUtils.getScreenWidth() else ScreenUtils.getScreenHeight()
                animateDragView(x, screenWidth, RecordFloatDragViewShot.Location.RIGHT)
            }

            dragView.setRecorderIcon(dragView.location)
        }


        /**
         * Checks whether any of the ball's four corners would fall inside the cancel rectangle if
         * its top-left corner were at targetX, targetY. Any overlap counts. For example, a 100×100
         * ball at (450, 1800) has its bottom corners at y=1900, so it is caught by a rectangle
         * spanning y 1850 to 2000 even though its top edge is outside.
         */
        private fun isInCancelArea(context: Context, targetX: Int, targetY: Int): Boolean {
            val cancelAreaRect = if (isPortrait(context)) {
                cancelFloatView.portraitCancelAreaRect
            } else {
                cancelFloatView.landscapeCancelAreaRect
            }

            //获取viewDrag的宽度和高度
            val width = dragView.width
            val height = dragView.height

            // 获取dragView的四个角的坐标
            val topLeft = Pair(targetX.toFloat(), targetY.toFloat())
            val topRight = Pair(targetX.toFloat() + width, targetY.toFloat())
            val bottomLeft = Pair(targetX.toFloat(), targetY.toFloat() + height)
            val bottomRight = Pair(targetX.toFloat() + width, targetY.toFloat() + height)

            return cancelAreaRect.contains(topLeft.first, topLeft.second) ||
                    cancelAreaRect.contains(topRight.first, topRight.second) ||
                    cancelAreaRect.contains(bottomRight.first, bottomRight.second) ||
                    cancelAreaRect.contains(bottomLeft.first, bottomLeft.second)
        }

        /**
         * 初始化动画
         */
        private fun initAnimators(context: Context) {
            // 贴靠动画
            dragViewAnimator = ValueAnimator()
            dragViewAnimator.interpolator = LinearInterpolator()

            // 显示或者隐藏底部x区域的动画
            cancelViewAnimator = ValueAnimator()
            cancelViewAnimator.interpolator = LinearInterpolator()
            // The start and end listener attaches and detaches the cancel window around each
            // slide. The update listener moves it and fades it frame by frame.
            cancelViewAnimator.addListener(CancelViewAnimatorListener())
            cancelViewAnimator.addUpdateListener { onCancelAnimatorUpdate(context, it) }
        }

        /**
         * Alpha runs linearly from start, 250 px above the bottom edge, to stop, half the screen
         * height plus 40 dp. With a 2000 px screen and a 40 dp value of 120 px, start is 1750 and
         * stop is 1120. A frame at y=1375 gives 255×375/630 ≈ 151.8, which becomes an alpha of
         * about 0.595.
         */
        private fun onCancelAnimatorUpdate(context: Context, animation: ValueAnimator) {
            try {
                val animatedValue = animation.animatedValue
                val start: Int = ScreenUtils.getScreenHeight() - 250
                val stop = ScreenUtils.getScreenHeight() / 2f + dpToPx(context, 40 )
                val y = animatedValue as Int
                cancelFloatViewParams.y = y
                val alpha = 255 * (start - y) / (start - stop)
                cancelFloatView.alpha = alpha / 255 // View alpha runs 0..1
                windowManager.updateViewLayout(cancelFloatView, cancelFloatViewParams)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Adds the cancel window when a show slide starts and removes it when a hide slide ends.
         * Both decisions read the show flag, which updateCancelView sets before the animator
         * starts.
         */
        private class CancelViewAnimatorListener : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                try {
                    if (cancelFloatView.isShow()) {
                        windowManager.addView(cancelFloatView, cancelFloatViewParams)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onAnimationEnd(animation: Animator) {
                try {
                    if (!cancelFloatView.isShow()) {
                        try {
                            windowManager.removeView(cancelFloatView)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            /**
             * A cancelled slide neither adds nor removes the window. The window stays in whatever
             * state the previous start or end callback left it in.
             */
            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        }

        /**
         * Builds a full-screen semi-transparent background window, using the black_60 colour
         * resource. The code here only creates and configures it; dismissOverlay removes it only
         * if it has a window token.
         */
        private fun initBgView(context: Context) {
            bgViewParams = WindowManager.LayoutParams()
            val params = bgViewParams
            applyOverlayParams(params)
            params.gravity = Gravity.BOTTOM // 设置显示位置为屏幕的底部
            Log.d("jdoe", "宽和高是 : ${ScreenUtils.getScreenWidth()}, ${ScreenUtils.getScreenHeight()}")
            // When the landscape flag is set, width and height are swapped to cover the rotated
            // screen.
            if (isLandscape()) {
                params.width = ScreenUtils.getScreenHeight()
                params.height = ScreenUtils.getScreenWidth()
            } else {
                params.width = ScreenUtils.getScreenWidth()
                params.height = ScreenUtils.getScreenHeight()
            }
            // Replaces the flags set by applyOverlayParams and adds FLAG_LAYOUT_NO_LIMITS, so the
            // window may extend past the screen decorations.
            params.flags =
                (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)

            bgView = View(context)
            bgView.setOnClickListener { view -> onBgViewClick(view) }
            // 设置View的背景颜色
            val color = ResourcesCompat.getColor(context.resources, R.color.black_60, null)
            bgView.setBackgroundColor(color)
        }

        private fun initCancelView(context: Context) {
            cancelFloatViewParams = WindowManager.LayoutParams()
            val params = cancelFloatViewParams
            applyOverlayParams(params)

            // The view is created before the params are finished because the centring below needs
            // its viewWidth.
            cancelFloatView = CancelFloatView(context, null, 0, "shot")
            // The x coordinate centres the view horizontally, for example (1080/2 − 200/2) = 440
            // for a 200 px wide view. Setting y to the full screen height parks the view just
            // below the visible area until a slide moves it up.
            params.gravity = Gravity.TOP or Gravity.LEFT
            // x轴设为屏幕的一半居中
            if (isLandscape()) {
                val x: Int = ScreenUtils.getScreenHeight() / 2 - cancelFloatView.viewWidth / 2
                params.x = x
                params.y = ScreenUtils.getScreenWidth()
            } else {
                val x: Int = ScreenUtils.getScreenWidth() / 2 - cancelFloatView.viewWidth / 2
                params.x = x
                params.y = ScreenUtils.getScreenHeight()
            }
            params.width = cancelFloatView.viewWidth
            params.height = cancelFloatView.viewHeight
        }

        /**
         * The ball is the only window added at setup. The cancel view is added by the animator
         * listener, and the window manager must already be set when this runs.
         */
        private fun initDragView(context: Context) {
            dragViewParams = WindowManager.LayoutParams()
            val params = dragViewParams
            applyOverlayParams(params)

            dragView = RecordFloatDragViewShot(context)
            setDragViewClickListeners(context)
            layoutDragViewParams(dragView.viewWidth, dragView.viewHeight, params)
            try {
                windowManager.addView(dragView, dragViewParams)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Puts the ball on the left edge, centred vertically. With a 2000 px screen and a 120 px
         * ball, y is 940.
         */
        private fun layoutDragViewParams(
            viewWidth: Int,
            viewHeight: Int,
            params: WindowManager.LayoutParams
        ) {
            params.gravity = Gravity.TOP or Gravity.START
            params.x = 0
            if (isLandscape()) {
                params.y = ScreenUtils.getScreenWidth() / 2 - viewHeight / 2
            } else {
                params.y = ScreenUtils.getScreenHeight() / 2 - viewHeight / 2
            }
            params.width = viewWidth
            params.height = viewHeight
        }

        /**
         * These two helpers do nothing before showOverlay has created the ball. INVISIBLE keeps
         * the ball's window and its layout slot.
         */
        fun showDragView() {
            if (::dragView.isInitialized) {
                dragView.visibility = View.VISIBLE
            }
        }
        fun makeDragViewInvisible() {
            if (::dragView.isInitialized) {
                dragView.visibility = View.INVISIBLE
            }
        }

        /**
         * The order matters. windowManager must be assigned before initDragView calls addView, and
         * the cancel view must exist before any drag starts its animator. The call is ignored
         * while an overlay is already showing.
         */
        fun showOverlay(context: Context, isLandscape: Boolean) {
            if (!isOverlayShowing()) {
                setLandscape(isLandscape)
                windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                initDragView(context)
                initBgView(context)
                initCancelView(context)
                initAnimators(context)
                setOverlayShowing(true)
                getScreenshotState().postValue(true)
                dragView.scheduleHide(10)
            }
        }

        /**
         * Switches the layouts to the swapped dimensions used in the landscape branches: the right
         * edge and the cancel-view centring use getScreenHeight, and the parked y uses
         * getScreenWidth. Each of the three steps has its own try, so a failure in one still lets
         * the others run.
         */
        fun expandLayoutsFullScreen() {
            try {
                // Only the background params change here; no updateViewLayout call is made for the
                // background view.
                bgViewParams.width = WindowManager.LayoutParams.MATCH_PARENT
                bgViewParams.height = WindowManager.LayoutParams.MATCH_PARENT
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                val x = if (dragView.location == RecordFloatDragViewShot.Location.RIGHT) {
                    ScreenUtils.getScreenHeight()
                } else {
                    0
                }
                dragViewParams.x = x
                windowManager.updateViewLayout(dragView, dragViewParams)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                val x: Int = ScreenUtils.getScreenHeight() / 2 - cancelFloatView.viewWidth / 2
                cancelFloatViewParams.x = x
                cancelFloatViewParams.y =  ScreenUtils.getScreenWidth()
                windowManager.updateViewLayout(cancelFloatView, cancelFloatViewParams)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Reverses expandLayoutsFullScreen with the portrait dimensions: the screen width becomes
         * the right edge and the centring base, and the cancel view is parked at the screen
         * height.
         */
        fun restoreLayoutsSize() {
            try {
                bgViewParams.width = ScreenUtils.getScreenWidth()
                bgViewParams.height = ScreenUtils.getScreenHeight()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                val x = if (dragView.location == RecordFloatDragViewShot.Location.RIGHT) {
                    ScreenUtils.getScreenWidth()
                } else {
                    0
                }
                dragViewParams.x = x
                windowManager.updateViewLayout(dragView, dragViewParams)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                val x: Int = ScreenUtils.getScreenWidth() / 2 - cancelFloatView.viewWidth / 2
                cancelFloatViewParams.x = x
                cancelFloatViewParams.y = ScreenUtils.getScreenHeight()
                windowManager.updateViewLayout(cancelFloatView, cancelFloatViewParams)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * When isBack is false, the shot-ball setting is also turned off; pass true to close the
         * windows and keep the setting. The whole body runs only while the overlay is showing and
         * the background view exists. The state is set to false before the views are removed.
         */
        fun dismissOverlay(isBack: Boolean = false) {
            Log.d("jdoe", "截图球 removeAllView")
            if (isOverlayShowing() && ::bgView.isInitialized) {
                if (bgView.windowToken != null) {
                    try {
                        windowManager.removeView(bgView)
                    }catch (e: Exception) {
                        Log.d("jdoe", "发生错误：${e.message}")
                        e.printStackTrace()
                    }
                }
                setOverlayShowing(false)
                getScreenshotState().postValue(false)
                Log.d("jdoe", "关闭截图球")
                // Pending messages and the RecorderController listener are dropped before the ball
                // is detached, so neither can act on the ball after removal.
                dragView.cancelPendingMessages()
                RecorderController.removeListener(dragView)
                if (dragView.windowToken != null) {
                    try {
                        windowManager.removeView(dragView)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                if (!isBack) {
                    SettingsManager.setShotBallEnabled(false)
                }
                // Each window is removed only when it holds a window token. Removing a window that
                // was never added, such as a cancel view that was never slid in, would throw.
                cancelFloatView.reset()
                if (cancelFloatView.windowToken != null) {
                    try {
                        windowManager.removeView(cancelFloatView)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        private fun onBgViewClick(view: View) {
            Log.d("jdoe", "bgView click")
        }

        /**
         * Wires the ball's gestures to this manager. A tap asks for a screenshot, a move drags the
         * ball and reveals the cancel target, and a release dismisses the overlay or snaps the
         * ball to its edge.
         */
        private fun setDragViewClickListeners(context: Context) {
            dragView.setListeners(
                iconClick = {
                    if (hasStoragePermission(context)) {
                        Log.d("jdoe", "在点击中")
                        dragView.scheduleHide( 10)
                        BroadcastSender.send(context, Intent("notify_screen_shot_permission2"))
                    } else {
                        showToast(context, R.string.request_storage_permission)
                    }
                },
                actionMove = { rawX, rawY, deltaX, deltaY ->
                    onDragPositionChanged(context, false, rawX.roundToInt(), rawY.roundToInt())
                    val isMoved = abs(deltaX) > 10 || abs(deltaY) > 10
                    if (isMoved) {
                        updateCancelView(context, true)
                        dragView.cancelScheduledHide()
                    }
                },
                attractScreen = { rawX, rawY ->
                    val x = dragViewParams.x
                    val y = dragViewParams.y
                    if (isInCancelArea(context, x, y)) {
                        Log.d("jdoe", "在取消悬浮窗内")
                        SettingsManager.setShotBallEnabled(false)
                        dismissOverlay()
                        BroadcastSender.send(context, Intent("change_setting"))
                    } else {
                        Log.d("jdoe", "没有没有在取消悬浮窗内")
                        onDragPositionChanged(context, true, rawX.roundToInt(), rawY.roundToInt())
                        updateCancelView(context, false)
                        dragView.scheduleHide(10)
                    }
                }
            )
        }

        /**
         * The value only takes effect during showOverlay, because it is read only while the init
         * helpers build the layouts.
         */
        fun setLandscape(landscape: Boolean) {
            this.landscape = landscape
        }

        fun setOverlayShowing(showing: Boolean) {
            overlayShowing = showing
        }

        fun isLandscape(): Boolean {
            return landscape
        }

        fun getScreenshotState(): MutableLiveData<Boolean> {
            return screenshotState
        }

        /**
         * Posts to the main dispatcher so callers on any thread can hide the ball. showOverlay
         * must have run first, because reading the lateinit dragView before it is set throws.
         */
        fun hideDragView() {
            GlobalScope.launch(Dispatchers.Main) {
                dragView.hideDragView()
            }
        }

        fun isOverlayShowing(): Boolean {
            return overlayShowing
        }
    }
}
