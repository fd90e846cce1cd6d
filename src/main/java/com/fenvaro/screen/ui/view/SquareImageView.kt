/*
 * Image view measured square: the width measure spec is passed for both dimensions, so height is
 * bound by the same constraint as width.
 */
package com.fenvaro.screen.ui.view

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

class SquareImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
