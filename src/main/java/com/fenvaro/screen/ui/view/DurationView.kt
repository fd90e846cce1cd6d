package com.fenvaro.screen.ui.view

import android.content.Context
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.fenvaro.screen.ui.R

/**
 * The elapsed recording time on the home screen (layout duration_layout).
 */
class DurationView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val tvDuration: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.duration_layout, this, true)
        tvDuration = findViewById(R.id.tvDuration)
    }

    fun updateDuration(ms: Long) {
        tvDuration.text = DateUtils.formatElapsedTime(ms / 1000)
    }

    fun release() {
        tvDuration.text = DateUtils.formatElapsedTime(0)
    }
}
