/*
 * Converts between UPnP time strings and milliseconds, for cast progress and seeking.
 */
package m3

import java.util.Locale

/** UPnP times (H+:MM:SS[.F]) to and from milliseconds. */
object TimeUtils {
    /** -1 for null, NOT_IMPLEMENTED or any other text that is no time. */
    fun parseTime(time: String?): Int {
        // Anything after the dot is dropped, so "1:02:03.5" gives 3723000.
        val parts = time?.trim()?.substringBefore('.')?.split(':') ?: return -1
        if (parts.size != 3) return -1
        val numbers = parts.map { it.toIntOrNull() ?: return -1 }
        return ((numbers[0] * 60 + numbers[1]) * 60 + numbers[2]) * 1000
    }

    fun formatTime(ms: Long): String {
        val seconds = ms.coerceAtLeast(0) / 1000
        // Hours do not wrap, so 90061000 ms gives "25:01:01"; a negative input is shown as
        // "0:00:00".
        return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }
}
