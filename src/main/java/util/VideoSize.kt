/*
 * Holds a pixel size, reads it from text and compares sizes ignoring orientation, so 720x1280 fits
 * within 1280x720.
 */
package util

/** A picture size in pixels. */
data class VideoSize(val width: Int, val height: Int) {
    /** True when [other] fits inside this size either way round. */
    fun fitsWithin(other: VideoSize?): Boolean = other != null &&
        maxOf(other.width, other.height) <= maxOf(width, height) && minOf(other.width, other.height) <= minOf(width, height)

    fun displayText() = "${width}x$height"

    companion object {
        /** "1280x720" → 1280 by 720; null when the text is no size. */
        fun parse(text: String): VideoSize? {
            // Lowercasing lets "1280X720" split; '*' and ':' work as separators too.
            val parts = text.lowercase().split('x', '*', ':')
            // One part or three parts, such as "1280" or "1x2x3", give null.
            if (parts.size != 2) return null
            // Trimming lets "1280 x 720" parse.
            val w = parts[0].trim().toIntOrNull() ?: return null
            val h = parts[1].trim().toIntOrNull() ?: return null
            return VideoSize(w, h)
        }
    }
}
