package listener

/** The save location changed: its free space (GB text) and whether it is internal storage. */
interface SavePathListener {
    fun onSavePathChanged(availableSize: String, isInternal: Boolean)
}
