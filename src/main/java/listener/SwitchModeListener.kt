package listener

/** A mode picked in ThemeModeDialog or AudioRecordModeDialog. */
interface SwitchModeListener {
    fun onModeSelected(mode: Int)
}
