/*
 * A fun interface, so a Kotlin lambda that takes the mode number can serve as the listener.
 */
package listener

/** A mode picked in ThemeModeDialog or AudioRecordModeDialog. */
fun interface SwitchModeListener {
    fun onModeSelected(mode: Int)
}
