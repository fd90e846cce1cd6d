/*
 * Shows a countdown text driven by one CountDownTimer at a time. start replaces any running timer,
 * ticks each second redraw the remaining time, and stop cancels it.
 */
package fenvaro.iab.lib.vip.utils.widget

import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import java.util.Locale

/** Counts the time left down to zero as H:MM:SS. */
class KuCountdownView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    private var timer: CountDownTimer? = null

    fun start(durationMs: Long) {
        stop()
        // Shows the full duration at once, before the timer's first tick.
        show(durationMs)
        // A negative duration becomes 0, so the timer finishes straight away.
        timer = object : CountDownTimer(durationMs.coerceAtLeast(0), 1000) {
            override fun onTick(millisUntilFinished: Long) = show(millisUntilFinished)
            override fun onFinish() = show(0)
        }.start()
    }

    fun stop() {
        timer?.cancel()
        timer = null
    }

    private fun show(ms: Long) {
        // Rounds up to whole seconds: 1500 ms shows 0:00:02, only 0 shows 0:00:00, and 3 725 000
        // ms shows 1:02:05.
        val seconds = (ms.coerceAtLeast(0) + 999) / 1000
        text = String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }
}
