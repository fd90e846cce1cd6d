/*
 * Formats a float to one rounded decimal; Locale.US keeps the decimal point a dot in every device
 * locale.
 */
package helper

import java.util.Locale

/** A number with one decimal ("1.5"). */
object FloatFormatter {
    fun format(value: Float): String = String.format(Locale.US, "%.1f", value)
}
