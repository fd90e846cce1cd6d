/*
 * True only when the manufacturer string matches one vendor name, ignoring case.
 */
package system

import android.os.Build

/** Tells MIUI apart, whose windows take extra status-bar flags. */
object RomUtils {
    fun supportsExtraFlags(): Boolean = Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true)
}
