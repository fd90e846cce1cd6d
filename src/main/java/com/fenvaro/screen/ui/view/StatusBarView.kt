package com.fenvaro.screen.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View

import com.fenvaro.screen.ui.utils.getStatusBarHeight

class StatusBarView @JvmOverloads constructor(
    c: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(c, attrs, defStyleAttr) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width spec is passed as a size directly, so its mode bits form part of the measured
        // width.
        setMeasuredDimension(widthMeasureSpec, getStatusBarHeight())
    }
}
