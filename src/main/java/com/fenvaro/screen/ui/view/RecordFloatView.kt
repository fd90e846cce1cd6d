/*
 * Draws a floating recorder control: a record icon, five button icons that slide out from it and
 * fade in, and an elapsed-time label while recording or paused. Construction decodes the icons,
 * sizes the view from the frame bitmap, computes draw positions and hit rectangles with layoutAll,
 * and registers the view as a RecorderListener so recorder callbacks swap icons and update the
 * label. Touches are hit-tested only on ACTION_DOWN. A hit on the record icon runs toggleAction,
 * which moves the button coordinates and overlayAlpha step by step on the main thread and then
 * flips expanded. Several button icons are picked from RecorderManager state as it stands whenever
 * they are refreshed.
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
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import com.fenvaro.screen.library.mode.VideoInfo
import com.fenvaro.screen.library.recorder.RecorderManager
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.utils.dpToPx
import com.fenvaro.screen.ui.utils.formatDuration
import com.fenvaro.screen.ui.utils.getDimensionSafe
import recorder.RecorderController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import callback.RecorderListener
import kotlin.math.roundToInt

/**
 * The JvmOverloads constructor lets the view be inflated from XML or built with just a Context.
 */
class RecordFloatView @JvmOverloads constructor(
    c: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(c, attrs, defStyleAttr), RecorderListener {

    /**
     * Shared by the five button icons; its alpha is reset from overlayAlpha on every draw, while
     * the record icon is drawn with a null paint and stays opaque.
     */
    private val paint = Paint()
    private var recordBitmap: Bitmap
    private var bgRecordBitmap: Bitmap
    private lateinit var startBitmap: Bitmap
    private lateinit var streamingBitmap: Bitmap
    private lateinit var settingBitmap: Bitmap
    private lateinit var paintBitmap: Bitmap
    private var exitBitmap: Bitmap
    /**
     * Top-left of the record icon; the collapse animation moves every button toward this point.
     */
    private var recordX = 0f
    private var recordY = 0f
    /**
     * Hit rectangles are built from location only, so they stay the same whichever way expanded is
     * set.
     */
    private lateinit var homeRect: Rect
    private lateinit var recordRect: Rect
    private lateinit var startRect: Rect
    private lateinit var settingRect: Rect
    private lateinit var streamingRect: Rect
    private lateinit var paintRect: Rect
    /**
     * Current draw positions of the buttons; the layout methods set them and toggleAction shifts
     * them one step per frame.
     */
    private var startX = 0f
    private var startY = 0f
    private var streamingX = 0f
    private var streamingY = 0f
    private var paintX = 0f
    private var paintY = 0f
    private var settingX = 0f
    private var settingY = 0f
    private var exitX = 0f
    private var exitY = 0f
    /**
     * Becomes true when an expand animation finishes; toggleAction reads it to choose the
     * direction and flips it at the end.
     */
    private var expanded = false
    /**
     * While true, handleTouch drops taps.
     */
    var animating = false
    private var homeClick: (() -> Unit)? = null
    private var settingClick: (() -> Unit)? = null
    private var startClick: (() -> Unit)? = null
    private var iconClick: ((Boolean) -> Unit)? = null
    private var paintClick: (() -> Unit)? = null
    private var streamClick: (() -> Unit)? = null
    private var exitClick: (() -> Unit)? = null
    private var frameBitmap: Bitmap
    /**
     * Float alpha for the button icons, rounded into paint on each draw; 0 hides them, 255 shows
     * them fully.
     */
    private var overlayAlpha = 0f
    /**
     * Preferred size; measurement and all layout math use these values, not the measured size.
     */
    internal var viewHeight: Int = 0
    internal var viewWidth: Int = 0
    /**
     * Animation step count: with 100 steps each button moves 1/100 of its distance per step and
     * alpha changes by 2.55.
     */
    private var frameCount = 100
    private var timeText = "00:00"
    private var textPaint: Paint

    /**
     * Order matters: the lateinit button bitmaps and frameBitmap must be loaded before
     * viewWidth/viewHeight are set and layoutAll reads their sizes.
     */
    init {
        paint.isAntiAlias = true
        paint.isFilterBitmap = true
        recordBitmap =
            BitmapFactory.decodeResource(c.resources, R.mipmap.floating_screen_recording2)
        bgRecordBitmap = BitmapFactory.decodeResource(c.resources, R.mipmap.floating_bg_screen_recording)
        updateStartBitmap()
        updateSettingBitmap()
        loadPaintBitmap()
        loadStreamingBitmap()
        exitBitmap = BitmapFactory.decodeResource(c.resources, R.mipmap.floating_exit)
        frameBitmap = BitmapFactory.decodeResource(c.resources, R.mipmap.floating_bg)
        // Frame bitmap plus a padding dimension, e.g. 180 px + 20 px gives 200.
        viewHeight = frameBitmap.height + getDimensionSafe(c, R.dimen.float_bg_add_dim).toInt()
        viewWidth = frameBitmap.width + getDimensionSafe(c, R.dimen.float_bg_add_dim).toInt()
        // The control starts docked on the right side.
        layoutAll(RecordFloatDragView.Location.RIGHT)
        textPaint = Paint().apply {
            color = Color.WHITE
            textSize = context.dpToPx(10).toFloat()
        }
        // Registered last, once every field the callbacks touch is initialized.
        RecorderController.addListener(this)
    }

    /**
     * Only the start icon is swapped and nothing is invalidated, so the change shows on the next
     * redraw.
     */
    override fun onPaused() {
        updateStartBitmap()
    }

    /**
     * formatDuration turns the elapsed milliseconds into the label that drawTime paints.
     */
    override fun onTick(timeMillis: Long) {
        timeText = timeMillis.formatDuration()
        invalidate()
    }

    /**
     * The update methods re-read RecorderManager, so both icons reflect its state at the moment of
     * the callback.
     */
    override fun onStopped(videoInfo: VideoInfo?) {
        timeText = "00:00"
        updateStartBitmap()
        updateSettingBitmap()
        invalidate()
    }

    override fun onUriReady(uri: Uri?) {
    }

    override fun onResumed() {
        timeText = "00:00"
        updateStartBitmap()
        updateSettingBitmap()
        invalidate()
    }

    fun reset() {

    }

    /**
     * invalidate only schedules a redraw, so the bitmaps swapped after it are the ones drawn.
     */
    override fun start() {
        invalidate()
        loadRecordingBitmap()
        loadEndBitmap()
    }

    override fun stop(): Boolean {
        return false
    }


    private fun drawTime(canvas: Canvas?) {
        val fm = textPaint.fontMetrics
        val textHeight = fm.bottom - fm.top
        // Baseline that centers the font box vertically: height 200, top -11, bottom 3 gives
        // textHeight 14 and y = 200 - 93 - 3 = 104, so the box spans 93..107.
        val y = height - (height - textHeight) / 2 - fm.bottom
        // Integer division: a 60 px icon puts the text 15 px right of the icon's left edge.
        val x = (recordX + recordBitmap.width / 4)
        canvas?.drawText(timeText, x, y, textPaint)

    }

    /**
     * The icon follows HandPaintCanvas.isFloatingShowing(); nothing is relaid out or redrawn here,
     * so a caller must invalidate to show it.
     */
    fun loadPaintBitmap() {
        paintBitmap = if (!HandPaintCanvas.isFloatingShowing()) {
            BitmapFactory.decodeResource(context.resources, R.mipmap.floating_painted_shut)
        } else {
            BitmapFactory.decodeResource(context.resources, R.mipmap.floating_painted2)
        }
    }

    fun loadStreamingBitmap() {
        streamingBitmap = BitmapFactory.decodeResource(context.resources, R.mipmap.floating_setting)
    }


    /**
     * Buttons are drawn before the record icon, so when collapsed and stacked at its position they
     * are painted over.
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        paint.alpha = overlayAlpha.roundToInt()

        canvas?.drawBitmap(startBitmap, startX, startY, paint)
        canvas?.drawBitmap(streamingBitmap, streamingX, streamingY, paint)
        canvas?.drawBitmap(settingBitmap, settingX, settingY, paint)
        canvas?.drawBitmap(exitBitmap, exitX, exitY, paint)
        canvas?.drawBitmap(paintBitmap, paintX, paintY, paint)

        // While recording or paused, the background icon and the time label replace the plain
        // record icon.
        if (RecorderManager.isRecording || RecorderManager.isPaused) {
            canvas?.drawBitmap(bgRecordBitmap, recordX, recordY, null)
            drawTime(canvas)
        } else {
            canvas?.drawBitmap(recordBitmap, recordX, recordY, null)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            measureWidth(widthMeasureSpec),
            measureHeight(heightMeasureSpec)
        )
    }

    /**
     * EXACTLY takes the parent's size, AT_MOST caps viewHeight by it (200 against a limit of 150
     * gives 150), and any other mode returns viewHeight.
     */
    private fun measureHeight(heightMeasureSpec: Int): Int {
        val mode = MeasureSpec.getMode(heightMeasureSpec)
        val size = MeasureSpec.getSize(heightMeasureSpec)
        return when (mode) {
            MeasureSpec.EXACTLY -> size
            MeasureSpec.AT_MOST -> viewHeight.coerceAtMost(size)
            else -> viewHeight
        }
    }

    /**
     * Same rule as measureHeight, applied to viewWidth.
     */
    private fun measureWidth(widthMeasureSpec: Int): Int {
        val mode = MeasureSpec.getMode(widthMeasureSpec)
        val size = MeasureSpec.getSize(widthMeasureSpec)
        return when (mode) {
            MeasureSpec.EXACTLY -> size

            MeasureSpec.AT_MOST -> viewWidth.coerceAtMost(size)

            else -> viewWidth
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                handleTouch(event)
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * Coordinates are truncated to Int and checked in order; the first rectangle containing the
     * point wins, so where rectangles overlap, recordRect takes precedence, then startRect, and so
     * on.
     */
    private fun handleTouch(event: MotionEvent?) {
        if (animating) return
        if (event == null) return

        Log.d("zhangsan", "floatScreenRecordSettingRect:${settingRect.left},${settingRect.right},${settingRect.top},${settingRect.bottom}")
        Log.d("zhangsan", "floatStreamingRect:${streamingRect.left},${streamingRect.right},${streamingRect.top},${streamingRect.bottom}")
        Log.d("zhangsan", "floatPaintRect:${paintRect.left},${paintRect.right},${paintRect.top},${paintRect.bottom}")
        Log.d("zhangsan", "点击事件坐标:${event.x.toInt()},${event.y.toInt()}")

        when {
            // iconClick receives the new expanded value only after the animation completes.
            recordRect.contains(event.x.toInt(), event.y.toInt()) -> toggleAction { iconClick?.invoke(it) }

            startRect.contains(event.x.toInt(), event.y.toInt()) -> onStartClick()

            // settingRect calls homeClick, homeRect calls exitClick and streamingRect calls
            // settingClick; a point outside every rectangle goes to View.onTouchEvent.
            settingRect.contains(event.x.toInt(), event.y.toInt()) -> onHomeClick()
            homeRect.contains(event.x.toInt(), event.y.toInt()) -> onExitClick()

            streamingRect.contains(event.x.toInt(), event.y.toInt()) -> onSettingClick()

            paintRect.contains(event.x.toInt(), event.y.toInt()) -> onPaintClick()
            else -> super.onTouchEvent(event)
        }
    }

    private fun onPaintClick() {
        Log.d("zhangsan", "点击了画笔")
        paintClick?.invoke()
    }

    // Animates the buttons between their collapsed and expanded positions, then reports the new state.
    internal fun toggleAction(toggle: (Boolean) -> Unit = {}) {
        // Running on the main dispatcher keeps field updates and invalidate on the UI thread, and
        // delay suspends between steps instead of blocking it.
        GlobalScope.launch(Dispatchers.Main) {
            var dStartX: Float
            var dStartY: Float
            var dStreamX: Float
            var dStreamY: Float
            var dPaintX: Float
            var dPaintY: Float
            var dSettingX: Float
            var dSettingY: Float
            var dExitX: Float
            var dExitY: Float
            var dAlpha: Float

            // Collapsing: each delta is the distance from the button back to the record icon, and
            // alpha falls by 255/frameCount per step.
            if (expanded) {
                Log.d("zhangsan", "展开点击")
                dStartX = recordX - startX
                dStartY = recordY - startY

                dStreamX = recordX - streamingX
                dStreamY = recordY - streamingY

                dPaintX = recordX - paintX
                dPaintY = recordY - paintY

                dSettingX = recordX - settingX
                dSettingY = recordY - settingY

                dExitX = recordX - exitX
                dExitY = recordY - exitY

                dAlpha = -255f / frameCount
            } else {
                Log.d("zhangsan", "关闭点击")
                // Expanding: each delta runs from the record icon to the button's hit rectangle
                // corner, e.g. recordX 140 and startRect.left 90 give dStartX = -50, or -0.5 px
                // per step over 100 steps.
                dStartX = -(recordX - startRect.left)
                dStartY = -(recordY - startRect.top)

                dStreamX = -(recordX - streamingRect.left)
                dStreamY = -(recordY - streamingRect.top)

                dPaintX = -(recordX - paintRect.left)
                dPaintY = -(recordY - paintRect.top)

                dSettingX = -(recordX - settingRect.left)
                dSettingY = -(recordY - settingRect.top)

                dExitX = -(recordX - homeRect.left)
                dExitY = -(recordY - homeRect.top)

                dAlpha = 255f / frameCount
            }

            // The loop runs frameCount times (0 until frameCount), so each button ends on its
            // target; only overlayAlpha is snapped after the loop, the positions are not.
            for (i in 0 until frameCount) {
                // Set inside the loop, so it turns true only when the coroutine runs its first
                // step.
                animating = true
                // Suspends at least 1 ms per step; the real pace depends on how often the main
                // thread resumes the coroutine.
                delay(1)

                startX += (dStartX / frameCount)
                startY += (dStartY / frameCount)

                streamingX += (dStreamX / frameCount)
                streamingY += (dStreamY / frameCount)

                paintX += (dPaintX / frameCount)
                paintY += (dPaintY / frameCount)

                settingX += (dSettingX / frameCount)
                settingY += (dSettingY / frameCount)

                exitX += (dExitX / frameCount)
                exitY += (dExitY / frameCount)

                overlayAlpha += dAlpha
                invalidate()
            }
            expanded = !expanded
            overlayAlpha = if (expanded) 255f else 0f
            animating = false
            // The callback gets the flipped value, true meaning the buttons are now expanded.
            toggle(expanded)
        }
    }

    private fun onExitClick() {
        Log.d("zhangsan", "点击下边按钮")
        exitClick?.invoke()
    }

    private fun onHomeClick() {
        Log.d("zhangsan", "点击主页按钮")
        homeClick?.invoke()
    }

    private fun onSettingClick() {
        Log.d("zhangsan", "点击左边设置按钮")
        settingClick?.invoke()
    }

    private fun onStartClick() {
        startClick?.invoke()
    }

    /**
     * Replaces all seven callbacks at once; before this is called they are null and the ?.invoke
     * calls do nothing.
     */
    fun setActionListeners(
        homeClick: () -> Unit,
        settingClick: () -> Unit,
        startClick: () -> Unit,
        iconClick: (Boolean) -> Unit,
        paintClick: () -> Unit,
        streamClick: () -> Unit,
        exitClick: () -> Unit
    ) {
        this.homeClick = homeClick
        this.settingClick = settingClick
        this.startClick = startClick
        this.iconClick = iconClick
        this.paintClick = paintClick
        this.streamClick = streamClick
        this.exitClick = exitClick
    }

    /**
     * Reads the current bitmap sizes and expanded, so it should run again after icons of a
     * different size are loaded or the docking side changes.
     */
    fun layoutAll(location: RecordFloatDragView.Location) {
        layoutRecord(location)
        layoutStart(location)
        layoutStreaming(location)
        layoutPaint(location)
        layoutSetting(location)
        layoutHome(location)
    }

    /**
     * Paused is checked before recording, so a paused session shows the continue icon even if
     * isRecording is also true.
     */
    private fun updateStartBitmap() {
        startBitmap = if (RecorderManager.isPaused) {
            BitmapFactory.decodeResource(context.resources, R.mipmap.floating_continue)
        } else if (RecorderManager.isRecording) {
            BitmapFactory.decodeResource(context.resources, R.mipmap.floating_recording)
        } else {
            BitmapFactory.decodeResource(context.resources, R.mipmap.floating_record)
        }
    }

    /**
     * Recording and paused both map to the end icon; otherwise the home icon is used.
     */
    private fun updateSettingBitmap() {
        settingBitmap = if (RecorderManager.isPaused) {
            BitmapFactory.decodeResource(context.resources, R.mipmap.floating_end)
        } else if (RecorderManager.isRecording) {
            BitmapFactory.decodeResource(context.resources, R.mipmap.floating_end)
        } else {
            BitmapFactory.decodeResource(context.resources, R.mipmap.floating_home)
        }
    }

    /**
     * Sets the icon without reading RecorderManager; start() uses it to switch straight to the
     * recording look.
     */
    private fun loadRecordingBitmap() {
        startBitmap = BitmapFactory.decodeResource(context.resources, R.mipmap.floating_recording)
    }

    private fun loadEndBitmap() {
        settingBitmap = BitmapFactory.decodeResource(context.resources, R.mipmap.floating_end)
    }

    /**
     * Collapsed RIGHT: viewWidth 200 and a 40 px icon give 100 - 40 + 100 = 160, flush with the
     * right edge; collapsed LEFT uses 0.
     */
    private fun layoutPaint(location: RecordFloatDragView.Location) {
        paintX = if (expanded) {
            if (location == RecordFloatDragView.Location.LEFT) {
                viewWidth.toFloat()
            } else {
                0f
            }
        }else {
            if (location == RecordFloatDragView.Location.LEFT) {
                0f
            } else {
                viewWidth / 2f - paintBitmap.width + viewWidth / 2
            }
        }

        // paintBitmap.height / 2 is integer division: viewHeight 200 and a 41 px icon give 100 -
        // 20 = 80.
        paintY = viewHeight / 2f - paintBitmap.height / 2

        // The rectangle's left comes only from a side-specific dimension, and its top sits above
        // center by float_paint_top_dim.
        val left = if (location == RecordFloatDragView.Location.LEFT) {
            getDimensionSafe(context, R.dimen.float_paint_left_dim2)
        } else {
            getDimensionSafe(context, R.dimen.float_paint_left_dim)
        }

        val top = viewHeight / 2f - paintBitmap.height / 2f - getDimensionSafe(context, R.dimen.float_paint_top_dim)

        Log.d("zhangsan", "图片宽高：${paintBitmap.width}")
        paintRect = Rect(
            left.toInt(),
            top.toInt(),
            (left + paintBitmap.width).toInt(),
            (top + paintBitmap.height).toInt()
        )
    }

    /**
     * Positions the exit icon and builds homeRect, both sized from exitBitmap.
     */
    private fun layoutHome(location: RecordFloatDragView.Location) {
        if (expanded) {
            if (location == RecordFloatDragView.Location.LEFT) {
                exitX =
                    viewWidth - (viewWidth / 2f - exitBitmap.width / 2f + context.dpToPx(10))
            } else {
                exitX = viewWidth / 2f - exitBitmap.width / 2f + context.dpToPx(10)
            }
            // Expanded, the exit icon sits 10 dp above the bottom edge.
            exitY =
                viewHeight - context.dpToPx(10) * 1.0f - exitBitmap.height
        } else {
            exitX =
                if (location == RecordFloatDragView.Location.LEFT) {
                    0f
                } else {
                    // Collapsed RIGHT uses recordBitmap's width, so the exit icon starts at the
                    // record icon's x.
                    viewWidth / 2f - recordBitmap.width + viewWidth / 2
                }
            exitY =  viewHeight / 2f - recordBitmap.height / 2
        }
        val left = if (location == RecordFloatDragView.Location.LEFT) {
            0f
        } else {
            viewWidth / 2f - exitBitmap.width / 2f + getDimensionSafe(context, R.dimen.float_record_dim)
        }
        // One icon height below center plus float_home_top_dim4; viewHeight 200, a 40 px icon and
        // a 10 px dim give 150.
        val top = (viewHeight / 2 + exitBitmap.height) + getDimensionSafe(context, R.dimen.float_home_top_dim4)

        homeRect = Rect(left.toInt(), top.toInt(), (left + exitBitmap.width).toInt(), (top + exitBitmap.height).toInt())
    }

    /**
     * Same horizontal scheme as layoutPaint; the collapsed y matches the record icon's y rather
     * than centering the setting icon.
     */
    private fun layoutSetting(location: RecordFloatDragView.Location) {
        settingX = if (expanded) {
            if (location == RecordFloatDragView.Location.LEFT) {
                viewWidth.toFloat()
            } else {
                0f
            }
        }else {
            if (location == RecordFloatDragView.Location.LEFT) {
                0f
            } else {
                viewWidth / 2f - recordBitmap.width + viewWidth / 2
            }
        }

        settingY = if (expanded) {
            viewHeight / 2f - settingBitmap.height / 2
        } else {
            viewHeight / 2f - recordBitmap.height / 2
        }

        val left = if (location == RecordFloatDragView.Location.LEFT) {
            getDimensionSafe(context, R.dimen.float_setting_left_dim2)
        } else {
            getDimensionSafe(context, R.dimen.float_setting_left_dim)
        }

        // Rectangle top sits above center by float_setting_top_dim_4.
        val top = viewHeight / 2f - settingBitmap.height / 2 - getDimensionSafe(context, R.dimen.float_setting_top_dim_4)

        settingRect = Rect(
            left.toInt(),
            top.toInt(),
            (left + settingBitmap.width).toInt(),
            (top + settingBitmap.height).toInt()
        )
    }

    /**
     * Follows layoutSetting, except the rectangle's top is pushed below center by adding
     * float_streaming_top_dim_4, where setting and paint subtract their dims.
     */
    private fun layoutStreaming(location: RecordFloatDragView.Location) {
        streamingX = if (expanded) {
            if (location == RecordFloatDragView.Location.LEFT) {
                viewWidth.toFloat()
            } else {
                0f
            }
        }else {
            if (location == RecordFloatDragView.Location.LEFT) {
                0f
            } else {
                viewWidth / 2f - streamingBitmap.width + viewWidth / 2
            }
        }

        streamingY = if (expanded) {
            viewHeight / 2f - streamingBitmap.height / 2
        } else {
            viewHeight / 2f - recordBitmap.height / 2
        }

        val left = if (location == RecordFloatDragView.Location.LEFT) {
            getDimensionSafe(context, R.dimen.float_streaming_left_dim2)
        } else {
            getDimensionSafe(context, R.dimen.float_streaming_left_dim)
        }

        val top = viewHeight / 2f - streamingBitmap.height / 2 + getDimensionSafe(context, R.dimen.float_streaming_top_dim_4)

        streamingRect = Rect(
            left.toInt(),
            top.toInt(),
            (left + streamingBitmap.width).toInt(),
            (top + streamingBitmap.height).toInt()
        )
    }

    /**
     * Collapsed RIGHT: viewWidth 200 and a 60 px icon give recordX 140 so its right edge meets the
     * view's; viewHeight 200 gives recordY 100 - 30 = 70.
     */
    private fun layoutRecord(location: RecordFloatDragView.Location) {
        recordX = if (location == RecordFloatDragView.Location.LEFT) {
            0f
        } else{
            viewWidth / 2f - recordBitmap.width + viewWidth / 2
        }
        recordY = viewHeight / 2f - recordBitmap.height / 2

        // This rectangle equals the record icon's drawn bounds, truncated to Int.
        recordRect = Rect(
            recordX.toInt(),
            recordY.toInt(),
            (recordX + recordBitmap.width).toInt(),
            (recordY + recordBitmap.height).toInt()
        )
    }

    private fun layoutStart(location: RecordFloatDragView.Location) {

        // Expanded, start sits 10 dp below the top and 10 dp right of center, mirrored for LEFT:
        // viewWidth 200, a 40 px icon and 10 dp = 30 px give 110 on RIGHT and 90 on LEFT.
        if (expanded) {
            if (location == RecordFloatDragView.Location.LEFT) {
                startX =
                    viewWidth - (viewWidth / 2f - startBitmap.width / 2f + context.dpToPx(10))
            } else {
                startX = (viewWidth / 2f - startBitmap.width / 2f) + context.dpToPx(10)
            }
            startY = 1.0f * context.dpToPx(10)
        } else {
            startX =
                if (location == RecordFloatDragView.Location.LEFT) 0f else viewWidth / 2f - recordBitmap.width  + viewWidth / 2
            startY = viewHeight / 2f - recordBitmap.height / 2
        }

        val left = if (location == RecordFloatDragView.Location.LEFT) {
            0f
        } else {
            viewWidth / 2f - startBitmap.width / 2f + getDimensionSafe(context, R.dimen.float_record_dim)
        }
        // Rectangle top: one icon height above center, raised further by float_start_top_dim4.
        val top = (viewHeight / 2f) - startBitmap.height - getDimensionSafe(context, R.dimen.float_start_top_dim4)

        startRect = Rect(left.toInt(), top.toInt(), (left + startBitmap.width).toInt(), (top + startBitmap.height).toInt())
    }
}
