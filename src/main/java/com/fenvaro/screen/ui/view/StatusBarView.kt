/*
 * Spacer view that takes the full width its parent offers and a height from getStatusBarHeight,
 * ignoring the height spec entirely.
 */
package com.fenvaro.screen.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View

import com.fenvaro.screen.ui.utils.getStatusBarHeight

class StatusBarView @JvmOverloads constructor(
    c: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(c, attrs, defStyleAttr) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), getStatusBarHeight())
    }
}
