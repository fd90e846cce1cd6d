/*
 * Compares the device's API level with the Q and R version codes, inclusive.
 */
package util

import android.os.Build

object SdkChecks {
    fun isAtLeastQ() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    fun isAtLeastR() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
}
