/*
 * A ConstraintLayout whose background is a single GradientDrawable filled with a fixed colour.
 * setRadius rounds that drawable's corners in place.
 */
package com.fenvaro.ui.cast.widget.shape.layout

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout

/** A ConstraintLayout on a rounded solid background (android:backgroundTint colours it). */
class ShapeConstraintLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    private val shape = GradientDrawable().apply { setColor(0xFF2B2B2B.toInt()) }

    init {
        background = shape
    }

    fun setRadius(radius: Float) {
        // This changes the drawable already set as the background, so the new radius (in pixels)
        // shows without setting the background again.
        shape.cornerRadius = radius
    }
}
