package com.fenvaro.timeline.rangeview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.fenvaro.timeline.R
import kotlin.math.abs

/**
 * A time window [minValue]..[maxValue] (ms) with two handles (the selected range, when [cuttable])
 * and a seek marker; drags are reported to [rangeDraggingChangeListener].
 */
class RangeView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : View(context, attrs, defStyleAttr) {
    interface RangeDraggingChangeListener {
        fun onDraggingStart() {}

        fun onDraggingChanged(
            curDraggingState: DraggingState?, maxProgress: Float, minProgress: Float, currentLeftValue: Float,
            currentRightValue: Float, seekValue: Float, seekPosition: Float
        )
    }

    var showBg = true
    var smallTouch = false
    var cuttable = true
    var rangeDraggingChangeListener: RangeDraggingChangeListener? = null

    /** The widest range that may be selected (ms; 0: no limit). */
    var maxRangeValue = 0f

    var seekValue = 0f
        set(value) {
            field = value.coerceIn(minValue, maxValue)
            invalidate()
        }

    var currentLeftValue = 0f
        private set
    var currentRightValue = 0f
        private set

    private var minValue = 0f
    private var maxValue = 0f
    private var scaleFactor = 1000f
    private var draggingState = DraggingState.NO_DRAGGING
    private val handleWidth: Float
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val backgroundColor: Int

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.RangeView, defStyleAttr, 0)
        handleWidth = a.getDimension(R.styleable.RangeView_rDefHorPadding, 40f)
        backgroundColor = a.getColor(R.styleable.RangeView_rColorBackground, Color.DKGRAY)
        a.recycle()
    }

    /** Shows [minValue]..[maxValue]; the range is the whole window. */
    fun setRangeValues(minValue: Float, maxValue: Float, scaleFactor: Float) {
        this.minValue = minValue
        this.maxValue = maxOf(minValue, maxValue)
        this.scaleFactor = scaleFactor
        currentLeftValue = this.minValue
        currentRightValue = this.maxValue
        seekValue = seekValue
    }

    /** Selects [left]..[right] (kept in the window); with [initDefRangeOnPosition] the seek goes to left. */
    fun updateRange(left: Float, right: Float, initDefRangeOnPosition: Boolean) {
        currentLeftValue = left.coerceIn(minValue, maxValue)
        currentRightValue = right.coerceIn(currentLeftValue, maxValue)
        if (initDefRangeOnPosition) seekValue = currentLeftValue
        invalidate()
    }

    /** Moves the window to [startMs]..[endMs], keeping the range's length. */
    fun setScrollRange(startMs: Long, endMs: Long, scaleFactor: Float) {
        val length = currentRightValue - currentLeftValue
        val offset = currentLeftValue - minValue
        setRangeValues(startMs.toFloat(), endMs.toFloat(), scaleFactor)
        updateRange(minValue + offset, minValue + offset + length, false)
    }

    fun mapValueToPosition(value: Float): Float {
        val span = maxValue - minValue
        val usable = width - 2 * handleWidth
        return handleWidth + if (span <= 0f) 0f else (value - minValue) / span * usable
    }

    private fun mapPositionToValue(x: Float): Float {
        val usable = width - 2 * handleWidth
        return if (usable <= 0f) minValue else (minValue + (x - handleWidth) / usable * (maxValue - minValue)).coerceIn(minValue, maxValue)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val value = mapPositionToValue(event.x)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val touch = if (smallTouch) handleWidth / 2 else handleWidth
                draggingState = when {
                    cuttable && abs(event.x - mapValueToPosition(currentLeftValue)) <= touch -> DraggingState.DRAGGING_LEFT_TOGGLE
                    cuttable && abs(event.x - mapValueToPosition(currentRightValue)) <= touch -> DraggingState.DRAGGING_RIGHT_TOGGLE
                    else -> DraggingState.DRAGGING_SEEK_TOGGLE
                }
                rangeDraggingChangeListener?.onDraggingStart()
                drag(value)
            }
            MotionEvent.ACTION_MOVE -> drag(value)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val end = if (draggingState == DraggingState.DRAGGING_SEEK_TOGGLE) DraggingState.DRAGGING_SEEK_END else DraggingState.DRAGGING_RANGE_END
                draggingState = DraggingState.NO_DRAGGING
                report(end)
            }
        }
        return true
    }

    private fun drag(value: Float) {
        val limit = if (maxRangeValue > 0) maxRangeValue else Float.MAX_VALUE
        when (draggingState) {
            DraggingState.DRAGGING_LEFT_TOGGLE ->
                currentLeftValue = value.coerceIn(maxOf(minValue, currentRightValue - limit), currentRightValue)
            DraggingState.DRAGGING_RIGHT_TOGGLE ->
                currentRightValue = value.coerceIn(currentLeftValue, minOf(maxValue, currentLeftValue + limit))
            else -> seekValue = value.coerceIn(currentLeftValue, currentRightValue)
        }
        invalidate()
        report(draggingState)
    }

    private fun report(state: DraggingState) {
        rangeDraggingChangeListener?.onDraggingChanged(
            state, maxValue, minValue, currentLeftValue, currentRightValue, seekValue, mapValueToPosition(seekValue)
        )
    }

    override fun onDraw(canvas: Canvas) {
        if (showBg) canvas.drawColor(backgroundColor)
        val left = mapValueToPosition(currentLeftValue)
        val right = mapValueToPosition(currentRightValue)
        paint.color = 0x66000000
        canvas.drawRect(0f, 0f, left, height.toFloat(), paint)
        canvas.drawRect(right, 0f, width.toFloat(), height.toFloat(), paint)
        if (cuttable) {
            paint.color = Color.YELLOW
            canvas.drawRect(left - handleWidth, 0f, left, height.toFloat(), paint)
            canvas.drawRect(right, 0f, right + handleWidth, height.toFloat(), paint)
        }
        paint.color = Color.WHITE
        val seek = mapValueToPosition(seekValue)
        canvas.drawRect(seek - 2, 0f, seek + 2, height.toFloat(), paint)
    }
}
