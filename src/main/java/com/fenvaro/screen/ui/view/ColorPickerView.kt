package com.fenvaro.screen.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Horizontal colour bar of the hand-paint brush settings: a hue gradient with a thumb. Dragging
 * reports the colour under the thumb to the listener.
 */
class ColorPickerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    interface ColorPickerListener {
        fun onColorPickStart(view: ColorPickerView?)
        fun onColorChanged(view: ColorPickerView?, color: Int)
        fun onColorPickEnd(view: ColorPickerView?)
    }

    private val colors = intArrayOf(
        Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED
    )
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }
    private val barRect = RectF()
    private var thumbX = 0f
    private var listener: ColorPickerListener? = null

    fun setOnColorPickerChangeListener(listener: ColorPickerListener) {
        this.listener = listener
    }

    /** Rebuilds the gradient for the current size (the panel may have been laid out again). */
    fun refresh() {
        val radius = height / 2f
        barRect.set(radius, height / 4f, width - radius, height * 3 / 4f)
        barPaint.shader = LinearGradient(barRect.left, 0f, barRect.right, 0f, colors, null, Shader.TileMode.CLAMP)
        thumbX = thumbX.coerceIn(barRect.left, barRect.right)
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        refresh()
    }

    /** The colour at x along the bar, interpolated between the gradient's stops. */
    private fun colorAt(x: Float): Int {
        val fraction = if (barRect.width() > 0) ((x - barRect.left) / barRect.width()).coerceIn(0f, 1f) else 0f
        val position = fraction * (colors.size - 1)
        val index = position.toInt().coerceAtMost(colors.size - 2)
        val t = position - index
        val from = colors[index]
        val to = colors[index + 1]
        return Color.rgb(
            (Color.red(from) + (Color.red(to) - Color.red(from)) * t).toInt(),
            (Color.green(from) + (Color.green(to) - Color.green(from)) * t).toInt(),
            (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * t).toInt()
        )
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        thumbX = event.x.coerceIn(barRect.left, barRect.right)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                listener?.onColorPickStart(this)
                listener?.onColorChanged(this, colorAt(thumbX))
            }
            MotionEvent.ACTION_MOVE -> listener?.onColorChanged(this, colorAt(thumbX))
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                listener?.onColorChanged(this, colorAt(thumbX))
                listener?.onColorPickEnd(this)
            }
        }
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = barRect.height() / 2f
        canvas.drawRoundRect(barRect, radius, radius, barPaint)
        canvas.drawCircle(thumbX, height / 2f, height / 2f - thumbPaint.strokeWidth, thumbPaint)
    }
}
