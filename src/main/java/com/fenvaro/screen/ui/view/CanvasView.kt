package com.fenvaro.screen.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Finger-drawing surface of the hand-paint canvas: a free pen, a line, an arrow, a rectangle or an
 * ellipse in the current colour and width, or the eraser. Every finished stroke can be undone and
 * redone; the callback hears (redo available, undo available) after each change.
 */
class CanvasView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    enum class Drawer { PEN, LINE, ARROW, RECTANGLE, ELLIPSE }

    enum class Mode { DRAW, ERASER }

    private class Stroke(val path: Path, val paint: Paint)

    private val strokes = mutableListOf<Stroke>()
    private val undone = mutableListOf<Stroke>()
    private var drawer = Drawer.PEN
    private var mode = Mode.DRAW
    private var paintStyle = Paint.Style.STROKE
    private var strokeWidth = 10f
    private var strokeColor = 0xFFFF0000.toInt()
    private var current: Stroke? = null
    private var startX = 0f
    private var startY = 0f
    private var callback: ((Boolean, Boolean) -> Unit)? = null

    fun getDrawer(): Drawer = drawer

    fun setDrawer(drawer: Drawer) {
        this.drawer = drawer
    }

    fun setMode(mode: Mode) {
        this.mode = mode
    }

    fun setPaintStyle(style: Paint.Style) {
        paintStyle = style
    }

    fun setPaintStrokeWidth(width: Float) {
        strokeWidth = width
    }

    fun setPaintStrokeColor(color: Int) {
        strokeColor = color
    }

    fun setCallback(callback: (Boolean, Boolean) -> Unit) {
        this.callback = callback
    }

    fun canUndo(): Boolean = strokes.isNotEmpty()

    fun canRedo(): Boolean = undone.isNotEmpty()

    fun undo() {
        if (canUndo()) {
            undone.add(strokes.removeAt(strokes.size - 1))
            changed()
        }
    }

    fun redo() {
        if (canRedo()) {
            strokes.add(undone.removeAt(undone.size - 1))
            changed()
        }
    }

    /** Wipes the drawing and both histories. */
    fun clear(context: Context) {
        strokes.clear()
        undone.clear()
        changed()
    }

    private fun changed() {
        invalidate()
        callback?.invoke(canRedo(), canUndo())
    }

    private fun newPaint(): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = if (mode == Mode.ERASER) Paint.Style.STROKE else paintStyle
        strokeWidth = this@CanvasView.strokeWidth
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = strokeColor
        if (mode == Mode.ERASER) xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    /** The path of a shape from the touch-down point to (x, y). */
    private fun shapePath(x: Float, y: Float): Path = Path().apply {
        when (drawer) {
            Drawer.LINE -> { moveTo(startX, startY); lineTo(x, y) }
            Drawer.ARROW -> {
                moveTo(startX, startY); lineTo(x, y)
                val angle = atan2((y - startY).toDouble(), (x - startX).toDouble())
                val head = strokeWidth * 3
                for (side in doubleArrayOf(Math.PI * 5 / 6, -Math.PI * 5 / 6)) {
                    moveTo(x, y)
                    lineTo(x + (head * cos(angle + side)).toFloat(), y + (head * sin(angle + side)).toFloat())
                }
            }
            Drawer.RECTANGLE -> addRect(RectF(minOf(startX, x), minOf(startY, y), maxOf(startX, x), maxOf(startY, y)), Path.Direction.CW)
            Drawer.ELLIPSE -> addOval(RectF(minOf(startX, x), minOf(startY, y), maxOf(startX, x), maxOf(startY, y)), Path.Direction.CW)
            Drawer.PEN -> moveTo(startX, startY)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startX = x
                startY = y
                current = Stroke(Path().apply { moveTo(x, y) }, newPaint())
            }
            MotionEvent.ACTION_MOVE -> current?.let {
                if (mode == Mode.ERASER || drawer == Drawer.PEN) {
                    it.path.lineTo(x, y)
                } else {
                    it.path.set(shapePath(x, y))
                }
            }
            MotionEvent.ACTION_UP -> current?.let {
                if (mode == Mode.ERASER || drawer == Drawer.PEN) it.path.lineTo(x, y) else it.path.set(shapePath(x, y))
                strokes.add(it)
                undone.clear()
                current = null
                changed()
            }
            MotionEvent.ACTION_CANCEL -> current = null
        }
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A layer of its own, so the eraser clears strokes and not what lies under the window.
        val layer = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        for (stroke in strokes) canvas.drawPath(stroke.path, stroke.paint)
        current?.let { canvas.drawPath(it.path, it.paint) }
        canvas.restoreToCount(layer)
    }
}
