/*
 * Draws a draggable floating recorder button: an icon when idle, a background with elapsed time
 * while recording or paused, and a shrunken, partly hidden badge whose dot blinks while paused.
 * Touch events become drag offsets, edge-attraction coordinates or icon clicks, handed to the
 * three callbacks stored by setCallbacks. RecorderController listener callbacks update the time
 * text and drive TimerHandler, whose once-per-second message loop toggles the blink. ViewHandler
 * runs delayed work: showing the float window through FloatWindowManager and switching to the
 * minimized drawing. Each touch down cancels hiding and minimizing and reschedules the show.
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

import recorder.RecorderController

import com.fenvaro.screen.library.mode.VideoInfo
import com.fenvaro.screen.library.recorder.RecorderManager
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.manager.FloatWindowManager
import com.fenvaro.screen.ui.utils.dpToPx
import com.fenvaro.screen.ui.utils.formatDuration
import com.fenvaro.screen.ui.utils.getStatusBarHeight
import com.fenvaro.screen.ui.utils.isFastClick
import com.fenvaro.screen.ui.utils.isPortrait

import app.util2.AndroidUtils

import callback.RecorderListener

import kotlinx.coroutines.delay

import java.lang.ref.WeakReference
import kotlin.math.abs

/**
 * @Description:     录屏拖动view
 */
class RecordFloatDragView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), RecorderListener {

    /**
     * Idle icon. Its size sets viewWidth and viewHeight in init, and so the measured size and the
     * click rectangle.
     */
    private var recorderIcon: Bitmap
    private var backgroundBitmap: Bitmap
    private var emptyBitmap: Bitmap
    private var iconX: Float = 0.toFloat()
    private var iconY: Float = 0.toFloat()
    /**
     * Screen coordinates of the finger at ACTION_DOWN, used to measure how far a gesture has
     * travelled.
     */
    private var downRawX: Float = 0.toFloat()
    private var downRawY: Float = 0.toFloat()
    /**
     * View-local coordinates at ACTION_DOWN, subtracted from the raw move position so the view
     * follows the finger without jumping to its touch point.
     */
    private var downX: Float = 0.toFloat()
    private var downY: Float = 0.toFloat()
    private var moveRawX: Float = 0.toFloat()
    private var moveRawY: Float = 0.toFloat()
    private val basePaint: Paint = Paint()

    private var iconClickListener: (() -> Unit)? = null
    private var actionMoveListener: ((Float, Float, Float, Float) -> Unit)? = null

    /**
     * scale and hideOffsetX apply only while isHiding is true; hideDragView animates them and
     * onDraw reads them.
     */
    private var scale = 1f
    private var isHiding = false
    private var hideOffsetX = 0f
    private var countdown = 1

    private lateinit var floatScreenRecordRect: Rect

    /**
     * Intrinsic size used by onMeasure when the parent gives no exact size.
     */
    internal var viewHeight = 0

    internal var viewWidth = 0

    /**
     * Screen side the view last settled on, set by updateLocation on a drag release; it picks the
     * minimized offsets and the slide direction when hiding.
     */
    internal var location = Location.NONE

    enum class Location {
        NONE, LEFT, RIGHT, TOP, BOTTOM
    }

    companion object

    /**
     * When true, onDraw draws only the shrunken badge and skips the normal drawing.
     */
    private var isMinimized = false

    private var useEmptyBitmap = false

    private lateinit var fadePaint: Paint

    // 吸边
    private var attractScreenListener: ((Float, Float) -> Unit)? = null

    /**
     * 点击处理
     */
    private fun handleClick(event: MotionEvent) {
        val x = event.x.toInt()
        val y = event.y.toInt()
        // The rectangle is the icon's area, so a tap on the rest of the view falls through to
        // View's default handling.
        if (floatScreenRecordRect.contains(x, y)) {
            iconClickListener?.invoke()
        } else {
            super.onTouchEvent(event)
        }
    }

    /**
     * 手指抬起时处理位置和吸边
     */
    private fun attractToEdge(event: MotionEvent) {
        updateLocation(event)
        // The y value is shifted up by twice the status bar height before it reaches the
        // edge-attraction callback.
        attractScreenListener?.invoke(event.rawX, event.rawY - getStatusBarHeight() * 2)
    }

    /**
     * 手指按下
     */
    private fun onActionDown(event: MotionEvent) {
        // A new touch brings the view back from hidden or minimized and restarts the 3-second show
        // timer before the gesture is recorded.
        resetState()
        downRawX = event.rawX
        downRawY = event.rawY
        downX = event.x
        downY = event.y
    }

    /**
     * 手指移动
     */
    private fun onActionMove(event: MotionEvent) {
        moveRawX = event.rawX
        moveRawY = event.rawY
        // Finger position minus the touch offset inside the view gives where the view's top-left
        // should go; e.g. rawX 500 with downX 40 gives 460.
        val offsetX = moveRawX - downX
        val offsetY = moveRawY - downY - getStatusBarHeight()
        val moveDistanceX = moveRawX - downRawX
        val moveDistanceY = moveRawY - downRawY
        // Moves within 20 px of the down point on both axes are ignored, so small jitters during a
        // tap don't drag the window.
        if (abs(moveDistanceX) > 20 || abs(moveDistanceY) > 20) {
            actionMoveListener?.invoke(offsetX, offsetY, moveDistanceX, moveDistanceY)
        }
    }

    /**
     * 手指抬起
     */
    private fun onActionUp(event: MotionEvent) {
        val upX = event.rawX
        val upY = event.rawY
        val offsetX = downRawX - upX
        val offsetY = downRawY - upY
        // Under 10 px of travel on both axes counts as a tap; anything larger counts as a drag and
        // snaps to an edge.
        if (abs(offsetX) < 10 && abs(offsetY) < 10) {
            if (isFastClick()) {
                handleClick(event)
            }
        } else {
            attractToEdge(event)
        }
    }

    private fun resetState() {
        isHiding = false
        isMinimized = false
        // fadePaint must already exist, which init guarantees before any touch can arrive.
        fadePaint.alpha = 255
        invalidate()
        scheduleShowFloatWindow()
    }

    private fun onRecordFinished() {
        // Message 2 to TimerHandler clears its queue after one second, ending the blink loop
        // started by onPaused.
        timerHandler.sendEmptyMessageDelayed(2, 1000)
        timeText = "00:00"
        isMinimized = false
        invalidate()
    }

    private fun scheduleMinimize() {
        // Minimizing is only scheduled while a recording is active or paused; otherwise the hidden
        // state stays as it is.
        if (RecorderManager.isRecording || RecorderManager.isPaused) {
            viewHandler.sendEmptyMessageDelayed(2, 3000)
        }
    }


    private fun updateLocation(event: MotionEvent): RecordFloatDragView.Location {
        // The split line is half the screen width in portrait and half the screen height
        // otherwise; e.g. portrait width 1080 gives 540, so rawX 300 is LEFT and rawX 800 is
        // RIGHT.
        val screenWidth: Int =
            if (context.isPortrait()) AndroidUtils.getScreenWidth() / 2 else AndroidUtils.getScreenHeight() / 2
        if (screenWidth > event.rawX) {
            location = Location.LEFT
            return Location.LEFT
        } else if (screenWidth <= event.rawX) {
            location = Location.RIGHT
            return Location.RIGHT
        }
        return location
    }

    override fun onPaused() {
        // Dropping queued timer messages first keeps two blink loops from running at once.
        timerHandler.removeCallbacksAndMessages(null)
        timerHandler.sendEmptyMessageDelayed(1, 1000)
    }

    override fun onTick(ms: Long) {
        timeText = ms.formatDuration()
        invalidate()
    }

    override fun onStopped(videoInfo: VideoInfo?) {
        onRecordFinished()
    }

    override fun onResumed() {
        // Shares onRecordFinished with onStopped, so the time text resets to 00:00 and the
        // minimized badge is cleared.
        onRecordFinished()
    }

    override fun onUriReady(uri: Uri?) {

    }

    private var blinkCount = 0

    private lateinit var viewHandler: ViewHandler
    private lateinit var timerHandler: TimerHandler
    private var timeText = "00:00"
    private lateinit var textPaint: Paint
    private lateinit var dotPaint: Paint

    /**
     * Holds the view weakly so queued messages don't keep a detached view alive. Handler() binds
     * to the creating thread's Looper, so the view must be built on a looper thread.
     */
    private class TimerHandler(view: RecordFloatDragView) : Handler() {

        private val viewRef = WeakReference(view)

        private fun handleStartTask() {
            val view = viewRef.get() ?: return
            view.blinkCount = 0
        }

        private fun handleUpdateTask() {
            val view = viewRef.get() ?: return
            view.blinkCount++
            view.invalidate()
            // Re-posting itself makes message 1 a once-per-second loop; each tick flips
            // blinkCount's parity, which onDraw uses to show or hide the paused dot.
            view.timerHandler.sendEmptyMessageDelayed(1, 1000)
        }

        private fun handleStopTask() {
            val view = viewRef.get() ?: return
            view.blinkCount = 0
            // Removing everything also ends a running update loop.
            view.timerHandler.removeCallbacksAndMessages(null)
        }

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                0 -> handleStartTask()
                1 -> handleUpdateTask()
                2 -> handleStopTask()
            }
        }
    }

    /**
     * Message 1 shows the float window; message 2 switches to the minimized drawing. Both arrive 3
     * seconds after scheduling.
     */
    class ViewHandler(recordFloatDragView: RecordFloatDragView) : Handler() {
        private val viewRef: WeakReference<RecordFloatDragView> =
            WeakReference(recordFloatDragView)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val view = viewRef.get()
            if (view != null) {
                when (msg.what) {
                    1 -> FloatWindowManager.setShown(true)
                    2 -> view.showMinimizedView()
                }
            }
        }
    }

    private fun drawTimeText(canvas: Canvas?) {
        val fm = textPaint.fontMetrics
        val contentHeight = fm.bottom - fm.top
        // Centers the text box vertically; e.g. height 120, top -11, bottom 3 gives content 14 and
        // baseline 120 - 53 - 3 = 64.
        val baseline = height - (height - contentHeight) / 2f - fm.bottom
        val text = timeText
        val textWidth = textPaint.measureText(text)
        val x = ((width - textWidth) / 2f)
        val y = baseline
        canvas?.drawText(text, x, y, textPaint)
    }


    private fun initPosition() {
        // viewWidth / 2 is integer division; with viewWidth equal to the icon width both terms
        // cancel, e.g. 60 - 120 + 60 = 0, so the icon sits at the left edge.
        iconX = viewWidth / 2f - recorderIcon.width + viewWidth / 2
        iconY = viewHeight / 2f - recorderIcon.height / 2
        floatScreenRecordRect = Rect(
            iconX.toInt(),
            iconY.toInt(),
            (iconX + recorderIcon.width).toInt(),
            (iconY + recorderIcon.height).toInt()
        )
    }

    init {

        basePaint.isAntiAlias = true
        recorderIcon =
            BitmapFactory.decodeResource(context.resources, R.mipmap.floating_screen_recording)
        emptyBitmap =
            BitmapFactory.decodeResource(context.resources, R.mipmap.empty)
        backgroundBitmap =
            BitmapFactory.decodeResource(
                context.resources,
                R.mipmap.floating_bg_screen_recording
            )
        // Sizes must be set before initPosition, which reads them to place the icon and build the
        // click rectangle.
        viewHeight = recorderIcon.height
        viewWidth = recorderIcon.width
        initPosition()
        viewHandler = ViewHandler(this)

        fadePaint = Paint()
        fadePaint.alpha = 255
        textPaint = Paint().apply {
            color = Color.WHITE
            textSize = getContext().dpToPx(10).toFloat()
        }
        dotPaint = Paint().apply {
            color = Color.WHITE
            isAntiAlias = true
            alpha = 150
        }
        timerHandler = TimerHandler(this)
        RecorderController.addListener(this)
    }


    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // The minimized drawing uses a fixed 0.7 scale, the same scale hideDragView reaches on its
        // last step.
        if (isMinimized) {
            val centerX = backgroundBitmap.width / 2f
            // Pivot x works out to viewWidth, since the half-width terms cancel.
            canvas?.scale(
                0.7f,
                0.7f,
                (viewWidth - backgroundBitmap.width / 2f + centerX),
                viewHeight / 2f - backgroundBitmap.height / 2f + centerX
            )

            // On the right side the background starts at the view's right edge minus half its
            // width; on the left it is pushed a full width to the left.
            val iconXPos = if (location == Location.LEFT)
                -backgroundBitmap.width.toFloat()
            else
                viewWidth - backgroundBitmap.width / 2f

            // 点半径固定为 8
            val dotOffset = if (location == Location.LEFT)
                -backgroundBitmap.width / 4f - 5
            else
                viewWidth - backgroundBitmap.width / 4f + 5

            canvas?.drawBitmap(
                backgroundBitmap,
                iconXPos,
                viewHeight / 2f - backgroundBitmap.height / 2f,
                fadePaint
            )

            // While paused the dot is drawn only on even blinkCount, so it blinks once per
            // TimerHandler tick.
            if (RecorderManager.isPaused) {
                if (blinkCount % 2 == 0) {
                    canvas?.drawCircle(dotOffset, viewHeight / 2f, 8f, dotPaint)
                }
            } else {
                canvas?.drawCircle(dotOffset, viewHeight / 2f, 8f, dotPaint)
            }

            return
        }

        // Shrinks around the icon center and slides sideways using the values hideDragView is
        // animating.
        if (isHiding) {
            val centerX = recorderIcon.width / 2f
            canvas?.scale(scale, scale, iconX + centerX, iconY + centerX)
            canvas?.translate(hideOffsetX, 0f)
        }

        // 录制中 or 暂停中
        if (RecorderManager.isRecording || RecorderManager.isPaused) {
            // While recording or paused the background and the time text replace the icon.
            canvas?.drawBitmap(backgroundBitmap, iconX, iconY, fadePaint)
            drawTimeText(canvas)
            return
        }

        if (useEmptyBitmap) {
            canvas?.drawBitmap(emptyBitmap, iconX, iconY, fadePaint)
        } else {
            canvas?.drawBitmap(recorderIcon, iconX, iconY, fadePaint)
        }
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width: Int
        var height: Int
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        // 指定确定的宽度
        width = when (widthMode) {
            // EXACTLY uses the parent's size, AT_MOST caps the intrinsic size (e.g. viewWidth 120
            // under AT_MOST 100 gives 100), and UNSPECIFIED uses the intrinsic size.
            MeasureSpec.EXACTLY -> {
                widthSize
            }
            MeasureSpec.AT_MOST -> {
                // 指定范围
                viewWidth.coerceAtMost(
                    widthSize
                )
            }
            else -> {
                // 获取控件的宽度
                viewWidth
            }
        }
        // 指定确定的高度
        height = when (heightMode) {
            MeasureSpec.EXACTLY -> {
                heightSize
            }
            MeasureSpec.AT_MOST ->
                // 指定范围
                viewHeight.coerceAtMost(
                    heightSize
                )
            else ->
                viewHeight
        }
        setMeasuredDimension(width, height)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only DOWN, MOVE and UP are handled here; other actions, including CANCEL, only reach
        // View's default handling.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                onActionDown(event)
            }

            MotionEvent.ACTION_MOVE -> {
                onActionMove(event)
            }

            MotionEvent.ACTION_UP -> {
                onActionUp(event)
            }

            else -> {

            }
        }
        // The result comes from View's own handling, so whether MOVE and UP for this gesture
        // arrive depends on what it reports for ACTION_DOWN.
        return super.onTouchEvent(event)
    }

    fun setCallbacks(
        iconClick: () -> Unit,
        actionMove: (Float, Float, Float, Float) -> Unit,
        attractScreen: (Float, Float) -> Unit
    ) {
        this.iconClickListener = iconClick
        this.actionMoveListener = actionMove
        this.attractScreenListener = attractScreen
    }

    /**
     * Any pending show or minimize is dropped before the new show is queued.
     */
    private fun scheduleShowFloatWindow() {
        cancelViewMessages()
        viewHandler.sendEmptyMessageDelayed(1, 3000)
    }

    fun cancelViewMessages() {
        viewHandler.removeCallbacksAndMessages(null)
    }

    suspend fun hideDragView() {
        // The loop runs 31 steps with 10 ms delays, so the animation takes a bit over 310 ms;
        // being suspend, it must run in a coroutine.
        val totalSteps = 30
        val maxFade = 100
        isHiding = true
        for (i in 0..totalSteps) {
            // Scale drops by 0.01 per step, from 1.0 to 0.70, and the offset grows by 2 px per
            // step to 60 px, negated on the left side.
            scale = 1 - (i / 100f)
            hideOffsetX = 2f * i
            hideOffsetX = if (location == Location.LEFT) {
                -hideOffsetX
            } else {
                hideOffsetX
            }
            countdown = maxFade - i
            // Integer math: step 12 gives 255 - 102 = 153, step 13 gives 255 - 110 = 145.
            var fadeAlpha = 255 - i * 255 / totalSteps

            // From step 13 on, alpha stays at 150, so the faded view never becomes fully
            // transparent.
            if (fadeAlpha < 150) {
                fadeAlpha = 150
            }
            fadePaint.alpha = fadeAlpha
            invalidate()
            delay(10)
        }
        // After the animation the view stays small and faded until a minimize, if one is
        // scheduled, or a new touch.
        scheduleMinimize()
    }

    fun setRecorderIcon(location: RecordFloatDragView.Location) {
        // Locations other than LEFT and RIGHT leave the current icon unchanged.
        if (location == Location.LEFT) {
            recorderIcon =
                BitmapFactory.decodeResource(
                    context.resources,
                    R.mipmap.floating_screen_recording_r
                )
            invalidate()
        } else if (location == Location.RIGHT) {
            recorderIcon =
                BitmapFactory.decodeResource(context.resources, R.mipmap.floating_screen_recording)
            invalidate()
        }
    }

    override fun start() {
        // A start while already hidden goes straight on to schedule the minimized badge.
        if (isHiding) {
            scheduleMinimize()
        }
        // Message 0 resets blinkCount after one second, so a later pause starts blinking from an
        // even count with the dot visible.
        timerHandler.sendEmptyMessageDelayed(0, 1000)
        invalidate()
    }

    override fun stop(): Boolean {
        // Clears only the text; the view keeps drawing whatever state RecorderManager reports.
        timeText = "00:00"
        return false
    }

    fun showMinimizedView() {
        isMinimized = true
        invalidate()
    }

    /**
     * With running true the text takes the given time and the blink loop starts through onPaused;
     * with paused true the text is set through onTick. Both flags may apply in the same call.
     */
    fun refreshTimeDisplay(running: Boolean, paused: Boolean, time: Long) {
        if (running) {
            timeText = time.formatDuration()
            onPaused()
        }
        if (paused) {
            onTick(time)
        }
    }

    /**
     * Drops pending show and minimize messages, the same as cancelViewMessages.
     */
    fun clearPendingMessages() {
        viewHandler.removeCallbacksAndMessages(null)
    }
}
