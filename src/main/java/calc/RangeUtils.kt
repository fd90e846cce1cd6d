package calc

object RangeUtils {
    fun clamp(value: Long, min: Long, max: Long): Long = if (max < min) min else value.coerceIn(min, max)
}
