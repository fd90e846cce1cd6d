/*
 * Reads the data partition's block counts through StatFs on every call and turns the byte counts
 * into one-decimal GB text or a whole percent.
 */
package app.player

import android.os.Environment
import android.os.StatFs
import java.util.Locale

/** Storage figures for the save-path row and dialog, in GB text such as "12.5". */
object StorageUtils {

    private const val GB = 1024L * 1024L * 1024L

    /** (total, free, used) bytes of the internal storage. */
    private fun internalStats(): Triple<Long, Long, Long> {
        val stat = StatFs(Environment.getDataDirectory().path)
        val total = stat.blockCountLong * stat.blockSizeLong
        val free = stat.availableBlocksLong * stat.blockSizeLong
        return Triple(total, free, total - free)
    }

    /**
     * Locale.US keeps the dot as decimal separator: 13,421,772,800 bytes gives "12.5".
     */
    fun formatSize(bytes: Long): String = String.format(Locale.US, "%.1f", bytes.toDouble() / GB)

    /**
     * Integer division rounds down, e.g. 30 of 64 GB gives 46; a total of 0 gives 0.
     */
    fun usagePercent(used: Long, total: Long): Int = if (total > 0) (used * 100 / total).toInt() else 0

    fun getAvailableInternalMemorySize(): String = formatSize(internalStats().second)

    fun internalUsedSize(): String = formatSize(internalStats().third)

    fun internalTotalSize(): String = formatSize(internalStats().first)

    fun internalUsagePercent(): Int = internalStats().let { usagePercent(it.third, it.first) }
}
