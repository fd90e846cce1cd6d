package promotion

/** One promoted app of the tool app list. */
data class AppInfo(val packageName: String, val name: String, val description: String, val iconUrl: String = "")
