package com.fenvaro.screen.ui.view

import android.content.Context
import android.net.Uri
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import callback.RecorderListener
import com.fenvaro.screen.library.mode.VideoInfo
import com.fenvaro.screen.library.recorder.RecorderManager
import com.fenvaro.screen.ui.R

/**
 * The elapsed recording time on the home screen (layout duration_layout); while attached it follows
 * the recorder's ticks.
 */
class DurationView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val tvDuration: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.duration_layout, this, true)
        tvDuration = findViewById(R.id.tvDuration)
    }

    private val ticks = object : RecorderListener {
        override fun start() {}
        override fun stop() = false
        override fun onPaused() {}
        override fun onResumed() {}
        override fun onTick(durationMs: Long) = updateDuration(durationMs)
        override fun onStopped(info: VideoInfo?) {}
        override fun onUriReady(uri: Uri?) {}
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        RecorderManager.addRecordCallback(ticks)
    }

    override fun onDetachedFromWindow() {
        RecorderManager.removeRecordCallback(ticks)
        super.onDetachedFromWindow()
    }

    fun updateDuration(ms: Long) {
        tvDuration.text = DateUtils.formatElapsedTime(ms / 1000)
    }

    fun release() {
        tvDuration.text = DateUtils.formatElapsedTime(0)
    }
}
