/*
 * One regex search plus the "." and ".." names decide whether a name is valid.
 */
package utils

/** Whether a text can name a file: not blank, no path or reserved characters. */
object FileNameUtils {
    /**
     * Backslash and the control characters 0 to 31 are in the class too.
     */
    private val invalid = Regex("[\\\\/:*?\"<>|\\x00-\\x1f]")

    fun isValidFileName(name: String?): Boolean = !name.isNullOrBlank() && !invalid.containsMatchIn(name) && name != "." && name != ".."
}
