package util

import java.util.Locale

/** A fade length in seconds as text ("1.5s"). */
fun Float.formatFadeTime(): String = String.format(Locale.US, "%.1fs", this)

/** A volume factor as a percentage ("150%"). */
fun formatVolume(volume: Float): String = "${Math.round(volume * 100)}%"
