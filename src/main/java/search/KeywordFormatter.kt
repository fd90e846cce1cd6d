/*
 * Collapses runs of whitespace to one space: "  cat \t dog " becomes "cat dog".
 */
package search

/** The search box's text as keywords: trimmed, words split by single spaces. */
object KeywordFormatter {
    fun format(text: String): String = text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
}
