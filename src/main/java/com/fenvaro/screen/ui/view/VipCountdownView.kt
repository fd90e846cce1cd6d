/*
 * Counts down a given number of milliseconds as hours, minutes and seconds, updating about once a
 * second. startCountdown cancels any running timer first, so one timer at most drives the text.
 * When time runs out, the text is set to all zeros.
 */
package com.fenvaro.screen.ui.view

import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import java.util.Locale

class VipCountdownView : AppCompatTextView {
    private var countdownTimer: CountdownTimer? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    fun startCountdown(time: Long) {
        cancelCountdown()
        countdownTimer = CountdownTimer(time)
        countdownTimer?.start()
    }

    /**
     * With no timer running, this only clears the field.
     */
    fun cancelCountdown() {
        countdownTimer?.cancel()
        countdownTimer = null
    }

    /**
     * An inner class, so onTick and onFinish can set the outer view's text.
     */
    private inner class CountdownTimer(millisUntilFinished: Long) :
        CountDownTimer(
            millisUntilFinished,
            1000
        ) {
        private val msPerSecond = 1000
        private val msPerMinute = msPerSecond * 60
        private val msPerHour = msPerMinute * 60
        override fun onFinish() {
            text = "00:00:00"
        }

        override fun onTick(millisUntilFinished: Long) {
            // Splits the remaining milliseconds. For example, 3,725,000 gives 1 hour, 2 minutes
            // and 5 seconds, shown as 01 : 02 : 05. Hours above 99 widen the field. Ticks use
            // spaced separators, while onFinish sets an unspaced string.
            val hours = millisUntilFinished / msPerHour
            val minutes = (millisUntilFinished - hours * msPerHour) / msPerMinute
            val seconds =
                (millisUntilFinished - hours * msPerHour - minutes * msPerMinute) / msPerSecond
            text = String.format(
                Locale.US, "%02d : %02d : %02d", hours,
                minutes, seconds
            )
        }
    }
}
