package com.fenvaro.screen.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** Preview dot of the brush or eraser: a circle as wide as the chosen size, centred. */
class CircularView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF888888.toInt() }
    private var viewWidth = 0f

    fun setViewWidth(width: Float) {
        viewWidth = width
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawCircle(width / 2f, height / 2f, minOf(viewWidth, width.toFloat(), height.toFloat()) / 2f, paint)
    }
}
