/*
 * Draws a floating record ball as a custom View: a camera icon or an empty-state icon when idle,
 * and a scaled recording background with a white dot while the recording flag is set. Touches are
 * split in onTouchEvent. Down stores the start coordinates and arms a 3-second fold timer, move
 * reports drag offsets once past 20px, and up treats a small displacement as a tap on the icon
 * rectangle or otherwise docks to the nearer side. After the timer, the weak-referenced handler
 * calls FloatShotBallWindowManager.hideDragView, while this view's own hideDragView animates
 * scale, slide and alpha that onDraw reads on each frame. The view registers itself with
 * RecorderController during construction.
 */
package com.fenvaro.screen.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.fenvaro.screen.library.mode.VideoInfo
import com.fenvaro.screen.library.recorder.RecorderManager
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.manager.FloatShotBallWindowManager
import com.fenvaro.screen.ui.utils.dpToPx
import com.fenvaro.screen.ui.utils.getStatusBarHeight
import com.fenvaro.screen.ui.utils.isFastClick
import com.fenvaro.screen.ui.utils.isPortrait
import recorder.RecorderController
import java.lang.ref.WeakReference
import kotlin.math.absoluteValue
import kotlinx.coroutines.delay
import callback.RecorderListener
import app.util2.AndroidUtils

class RecordFloatDragViewShot @JvmOverloads constructor(
    c: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(c, attrs, defStyleAttr), RecorderListener {

    /** 当前边缘位置 */
    internal var location: Location = Location.NONE

    /** 是否正在录制 */
    private var recording = false

    /** 相机按钮是否折叠 */
    private var hiding = false

    /** 通用画笔 */
    private val paint = Paint()
    /** 缩放比例，用于按钮淡出动画 */
    private var scale = 1f
    /** 当前百分比，用于按钮隐藏动画 */
    private var percent = 1
    /** 滑动偏移量，用于折叠动画 */
    private var slideOffset: Float = 0f
    /** Bitmap 画笔（用于绘制相机和背景） */
    private val bitmapPaint = Paint()
    /** 文本画笔 */
    private val textPaint = Paint()
    /** 圆点画笔（用于录制指示点） */
    private val dotPaint = Paint()
    /** 标签 */
    private var tag: String? = null

    /** 时间字符串（格式 mm:ss） */
    private var timeText: String = "00:00"
    /** 录制指示点闪烁帧计数，用于暂停时闪烁动画 */
    private var blinkFrame = 0

    /**
     * Decoded in init; its size sets the default view size and the tap rectangle, and
     * setRecorderIcon may replace it.
     */
    private var cameraBitmap: Bitmap

    /**
     * Drawn instead of the camera icon while showEmpty is true.
     */
    private var emptyBitmap: Bitmap

    /**
     * Background drawn only in the recording branch of onDraw, under a 0.7 canvas scale.
     */
    private var recordingBitmap: Bitmap

    /**
     * Changed only by showEmptyIcon and hideEmptyIcon, which skip the change and the redraw when
     * the view has no window token or the flag already matches.
     */
    private var showEmpty = false

    /** 当前视图高度，用于测量 */
    internal var viewHeight: Int
    /** 当前视图宽度，用于测量 */
    internal var viewWidth: Int

    /**
     * Uses the constructing thread's Looper through the no-argument Handler constructor; the
     * nested class holds the view only weakly, so a pending delayed message does not keep it
     * reachable.
     */
    private val handler = WeakViewHandler(this)

    class WeakViewHandler(recordFloatDragView: RecordFloatDragViewShot): Handler() {

        private val viewRef = WeakReference(recordFloatDragView)

        // Only what == 10 folds the ball to the edge, and only while the view is still reachable. Other
        // message codes, including the default 1 from scheduleHide, do nothing here.
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (viewRef.get() != null) {
                if (msg.what == 10) {
                    FloatShotBallWindowManager.hideDragView()
                }
            }
        }
    }

    /**
     * Raw screen and view-local coordinates from ACTION_DOWN. Raw ones measure total displacement,
     * and local ones let the drag position subtract the finger's offset inside the view.
     */
    private var downRawY = 0f
    private var downY = 0f
    private var downRawX = 0f
    private var downX = 0f

    private var moveRawX = 0f
    private var moveRawY = 0f

    /** 相机按钮当前 X */
    private var iconX = 0f
    /** 相机按钮当前 Y */
    private var iconY = 0f

    /**
     * Tap area in view coordinates, built once by initPosition from iconX/iconY and the camera
     * bitmap size.
     */
    private lateinit var floatScreenRecordRect: Rect

    /** 相机点击监听 */
    private var iconClickListener: (() -> Unit)? = null
    /** 拖拽监听 */
    private var actionMoveListener: ((Float, Float, Float, Float) -> Unit)? = null
    /** 边缘吸附监听 */
    private var attractScreenListener: ((Float, Float) -> Unit)? = null

    /**
     * Side the ball is docked to. updateLocation only assigns LEFT or RIGHT, and the fold
     * animation treats the starting NONE like LEFT.
     */
    enum class Location {
        NONE,
        LEFT,
        RIGHT,
        TOP,
        BOTTOM
    }

    /**
     * Bitmaps are decoded before viewWidth/viewHeight are set from the camera bitmap, because
     * initPosition reads both sizes. Registering with RecorderController comes last, after every
     * field is set.
     */
    init {
        paint.isAntiAlias = true
        // Load bitmaps
        cameraBitmap = BitmapFactory.decodeResource(context.resources, R.mipmap.floating_camera)
        emptyBitmap = BitmapFactory.decodeResource(context.resources, R.mipmap.empty)
        recordingBitmap = BitmapFactory.decodeResource(context.resources, R.mipmap.floating_bg_screen_recording)

        viewHeight = cameraBitmap.height
        viewWidth = cameraBitmap.width

        initPosition()
        bitmapPaint.alpha = 255
        textPaint.color = Color.WHITE
        textPaint.textSize = context.dpToPx(10).toFloat()
        dotPaint.color = Color.WHITE
        dotPaint.isAntiAlias = true
        dotPaint.alpha = 150

        RecorderController.addListener(this)
    }

    /**
     * 点击事件
     */
    private fun handleClick(event: MotionEvent) {
        // event.x/y are view-local, matching the rectangle's coordinate space; a tap outside the
        // icon goes to the default View handling.
        if (floatScreenRecordRect.contains(event.x.toInt(), event.y.toInt())) {
            // 点击相机按钮处理
            performIconClick()
        } else {
            super.onTouchEvent(event)
        }
    }

    private fun handleActionDown(event: MotionEvent) {
        // resetState restarts the 3-second fold timer, so each new touch postpones folding.
        resetState()

        downRawX = event.rawX
        downRawY = event.rawY
        downX = event.x
        downY = event.y
    }

    private fun handleActionMove(event: MotionEvent) {
        moveRawX = event.rawX
        moveRawY = event.rawY

        // Gives the screen position of the view's top-left corner: raw finger position minus where
        // inside the view the finger went down, less the status bar vertically. Example: raw (300,
        // 800), down at (20, 30), status bar 60 gives (280, 710).
        val moveX = moveRawX - downX
        val moveY = moveRawY - downY - getStatusBarHeight()

        val difX = moveRawX - downRawX
        val difY = moveRawY - downRawY
        // The listener fires only after the finger moves more than 20px from the down point on
        // either axis, so small jitter does not move the window.
        if (difX.absoluteValue > MOTION_OFFSET || difY.absoluteValue > MOTION_OFFSET) {
            actionMoveListener?.invoke(moveX, moveY, difX, difY)
        }
    }

    /**
     * ACTION_UP处理
     */
    private fun handleActionUp(event: MotionEvent) {
        val upRawX = event.rawX
        val upRawY = event.rawY

        // 判断是否为拖动结束，还是短按
        val dx = downRawX - upRawX
        val dy = downRawY - upRawY

        // Under 10px on both axes counts as a tap, passed on only when isFastClick() returns true.
        // A move of 10 to 20px was never reported as a drag, but it still ends as one and docks to
        // an edge.
        if (dx.absoluteValue < 10 && dy.absoluteValue < 10) {
            // 短按
            if (isFastClick()) {
                handleClick(event)
            }
        } else {
            // 拖动结束
            handleDragEnd(event)
        }
    }

    /**
     * 根据抬起位置更新边缘位置
     */
    private fun updateLocation(event: MotionEvent): Location {
        // The midpoint uses screen width in portrait and screen height otherwise; an up at or
        // beyond it docks RIGHT. Example: half 540 gives LEFT for rawX 539 and RIGHT for 540.
        val half = if (getContext().isPortrait()) AndroidUtils.getScreenWidth() / 2 else AndroidUtils.getScreenHeight() / 2
        if (half > event.rawX) {
            location = Location.LEFT
        } else if (half <= event.rawX) {
            location = Location.RIGHT
        }
        return location
    }

    /**
     * 拖动结束后更新[location]并通知边缘吸附监听
     */
    private fun handleDragEnd(event: MotionEvent) {
        updateLocation(event)
        // Y has twice the status bar height subtracted here, while moving subtracts it once.
        attractScreenListener?.invoke(event.rawX, event.rawY - getStatusBarHeight() * 2)
    }

    private fun initPosition() {
        // With viewWidth and viewHeight equal to the bitmap size, both reduce to about 0. Example:
        // a 40x40 bitmap gives iconX = 20 - 40 + 20 = 0 and iconY = 20 - 20 = 0.
        iconX = viewWidth / 2f - cameraBitmap.width + viewWidth / 2
        iconY = viewHeight / 2f - cameraBitmap.height / 2

        floatScreenRecordRect = Rect(
            iconX.toInt(),
            iconY.toInt(),
            (iconX + cameraBitmap.width).toInt(),
            (iconY + cameraBitmap.height).toInt())
    }

    /**
     * 测量宽高
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = measureWidth(widthMeasureSpec)
        val height = measureHeight(heightMeasureSpec)
        setMeasuredDimension(width, height)
    }

    /**
     * EXACTLY returns the spec size, AT_MOST caps the bitmap height at it, and UNSPECIFIED uses
     * the bitmap height. Example: 120 under AT_MOST 100 gives 100.
     */
    private fun measureHeight(measureSpec: Int): Int {
        val specMode = MeasureSpec.getMode(measureSpec)
        val specSize = MeasureSpec.getSize(measureSpec)

        var size = specSize
        when (specMode) {
            MeasureSpec.EXACTLY -> size = specSize
            MeasureSpec.AT_MOST -> size = viewHeight.coerceAtMost(specSize)
            else -> size = viewHeight
        }
        return size
    }

    /**
     * Same rule as measureHeight, applied to viewWidth.
     */
    private fun measureWidth(measureSpec: Int): Int {
        val specMode = MeasureSpec.getMode(measureSpec)
        val specSize = MeasureSpec.getSize(measureSpec)

        var size = specSize
        when (specMode) {
            MeasureSpec.EXACTLY -> size = specSize
            MeasureSpec.AT_MOST -> size = viewWidth.coerceAtMost(specSize)
            else -> size = viewWidth
        }
        return size
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only plain DOWN, MOVE and UP codes are handled here. Every event is still passed to
        // View.onTouchEvent, whose result is returned.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                handleActionDown(event)
            }

            MotionEvent.ACTION_MOVE -> {
                handleActionMove(event)
            }

            MotionEvent.ACTION_UP -> {
                handleActionUp(event)
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * 播放相机图标的折叠动画
     */
    suspend fun hideDragView() {
        // Setting hiding first makes onDraw apply scale and slide; only resetState clears it, on
        // the next touch.
        hiding = true
        val steps = 30
        for (i in 0..steps) {  // 31 帧动画
            // i runs from 0 to 30. Scale goes from 1.0 to 0.7, the slide from 0 to 60px (negative
            // for LEFT or NONE), and alpha from 255 down to a floor of 150. Example: i = 15 gives
            // scale 0.85, slide ±30 and alpha max(128, 150) = 150.
            scale = 1f - i / 100f                      // 缩小
            slideOffset = i * 2f                        // 滑动偏移
            if (location == Location.LEFT || location == Location.NONE) {
                slideOffset = -(i * 2f)
            }
            percent = 100 - i                             // 100 到 70
            bitmapPaint.alpha = maxOf(255 - 255 * i / steps, 150)
            invalidate() // 重绘
            // Each frame suspends for 10ms, so the fold takes at least about 310ms and must run
            // inside a coroutine.
            delay(10) // 每帧 10ms
        }
    }

    /**
     * 根据边缘位置设置相机图标
     */
    fun setRecorderIcon(location: Location) {
        // Only LEFT and RIGHT reload the camera bitmap and redraw; other values leave it
        // unchanged.
        if (location == Location.LEFT) {
            cameraBitmap =
                BitmapFactory.decodeResource(getContext().resources, R.mipmap.floating_camera)
            invalidate()
        } else if (location == Location.RIGHT) {
            cameraBitmap =
                BitmapFactory.decodeResource(getContext().resources, R.mipmap.floating_camera)
            invalidate()
        }
    }

    fun showEmptyIcon() {
        // Without a window token the view is not attached, so the call is ignored and the flag
        // stays as it was.
        if (windowToken == null) {
            return
        }
        if (showEmpty) {
            return
        }

        showEmpty = true
        invalidate()
    }

    /**
     * 隐藏空状态图标
     */
    fun hideEmptyIcon() {
        if (windowToken == null) {
            return
        }
        if (!showEmpty) {
            return
        }
        showEmpty = false
        invalidate()
    }

    private fun resetState() {
        hiding = false
        // Clears the fold and recording flags, restores full opacity and redraws, then queues code
        // 10, the one the handler acts on.
        recording = false
        bitmapPaint.alpha = 255
        invalidate()
        scheduleHide(10)
    }

    fun scheduleHide(what: Int = 1) {
        // Clearing first keeps at most one pending message, which is delivered after 3000ms.
        cancelPendingMessages()
        handler.sendEmptyMessageDelayed(what, 3000L)
    }

    /**
     * 给外部设置各项listener
     *
     * @param iconClick 点击图标时的监听
     * @param actionMove 拖动时的监听
     * @param attractScreen 拖动结束后，吸附到屏幕边缘的动作监听
     */
    fun setListeners(
        iconClick: () -> Unit,
        actionMove: (Float, Float, Float, Float) -> Unit,
        attractScreen: (Float, Float) -> Unit
    ) {
        // Replaces any earlier listeners. Before this call all three are null, so taps, drags and
        // docking go unreported.
        iconClickListener = iconClick
        actionMoveListener = actionMove
        attractScreenListener = attractScreen
    }

    /**
     * 根据[iconX]、[iconY]绘制图标
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        if (recording) {
            // 录制中：显示录制背景和闪烁点
            val iconSizeRecord = recordingBitmap.width / 2f

            // The pivot sits at x = viewWidth, because the two half-width terms cancel, and at y =
            // viewHeight/2 - height/2 + width/2.
            canvas?.scale(0.7f, 0.7f,
                viewWidth - recordingBitmap.width / 2f + iconSizeRecord, viewHeight / 2f - recordingBitmap.height / 2f + iconSizeRecord)
            // 绘制录制背景
            val bgX = if (location == Location.LEFT) -recordingBitmap.width.toFloat() else viewWidth - recordingBitmap.width / 2f
            val bgY = viewHeight / 2f - recordingBitmap.height / 2f
            canvas?.drawBitmap(recordingBitmap, bgX, bgY, bitmapPaint)

            // 绘制指示点
            val dotX = if (location == Location.LEFT) -recordingBitmap.width / 4f - 5 else viewWidth - recordingBitmap.width / 4f + 5
            val dotY = viewHeight / 2f

            // While paused, the dot is drawn only on even blinkFrame values.
            if (RecorderManager.isPaused) {
                if (blinkFrame % 2 == 0) {
                    canvas?.drawCircle(dotX, dotY, 8f, dotPaint)
                }
            } else {
                canvas?.drawCircle(dotX, dotY, 8f, dotPaint)
            }
        } else {
            // 未录制：显示相机按钮（带缩放与滑动折叠效果）
            if (hiding) {
                // The scale pivots on the icon centre, using half the width for both axes, and the
                // slide then shifts the drawing horizontally.
                val iconSize = cameraBitmap.width / 2f
                canvas?.scale(scale, scale, iconX + iconSize, iconY + iconSize)
                canvas?.translate(slideOffset, 0f)
            }
            if (showEmpty) {
                canvas?.drawBitmap(emptyBitmap, iconX, iconY, bitmapPaint)
            } else {
                canvas?.drawBitmap(cameraBitmap, iconX, iconY, bitmapPaint)
            }
        }
    }

    fun setTag(tag: String) {
        this.tag = tag
    }

    /**
     * These recorder callbacks take no action in this view, and stop reports true.
     */
    override fun onResumed() {
    }

    override fun onPaused() {
    }

    override fun start() {
    }

    override fun stop(): Boolean {
        return true
    }

    override fun onStopped(info: VideoInfo?) {
    }

    override fun onUriReady(uri: Uri?) {
    }

    override fun onTick(durationMs: Long) {
    }

    private fun performIconClick() {
        iconClickListener?.invoke()
    }

    /**
     * This and cancelScheduledHide both remove every pending message and callback, including a
     * queued fold.
     */
    fun cancelPendingMessages() {
        handler.removeCallbacksAndMessages(null)
    }

    fun cancelScheduledHide() {
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        /**
         * Pixels of movement on either axis before drags are reported.
         */
        private const val MOTION_OFFSET = 20f
    }
}
