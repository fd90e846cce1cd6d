/*
 * A fun interface, so callers can pass a lambda that takes the free-space text and the internal
 * flag.
 */
package listener

/** The save location changed: its free space (GB text) and whether it is internal storage. */
fun interface SavePathListener {
    fun onSavePathChanged(availableSize: String, isInternal: Boolean)
}
