package measure

/** Size helpers for custom views' onMeasure. */
object MeasureUtils {
    /** The wanted size, no larger than what an AT_MOST spec allows. */
    fun limitSize(desired: Int, specSize: Int): Int = minOf(desired, specSize)
}
