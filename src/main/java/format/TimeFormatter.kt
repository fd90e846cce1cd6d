/*
 * Formats a millisecond duration as clock text, adding the hours field only when it is needed.
 */
package format

import java.util.Locale

/** Time text: "mm:ss" or "h:mm:ss", with ".S" tenths when asked. */
object TimeFormatter {
    fun format(ms: Long, withMillis: Boolean): String {
        // Negative input counts as 0.
        val t = maxOf(0L, ms)
        val s = t / 1000
        // Hours appear only from 3600 s: 65 000 ms gives "01:05" and 3 725 400 ms gives "1:02:05".
        val text = if (s >= 3600) String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
        else String.format(Locale.US, "%02d:%02d", s / 60, s % 60)
        // Tenths are truncated, not rounded: 1 999 ms gives "00:01.9".
        return if (withMillis) text + "." + (t % 1000 / 100) else text
    }
}
