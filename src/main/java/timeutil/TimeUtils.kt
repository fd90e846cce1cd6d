/*
 * Formats milliseconds as clock text: 75500 gives 1:15, 3723000 gives 1:02:03, and a negative
 * count gives 0:00.
 */
package timeutil

import java.util.Locale

object TimeUtils {
    /** Milliseconds as m:ss, or h:mm:ss from an hour on. */
    fun format(ms: Int): String {
        val seconds = ms.coerceAtLeast(0) / 1000
        return if (seconds >= 3600) {
            String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
        } else {
            String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)
        }
    }
}
