/*
 * Answers whether ads are off; an application that does not implement adcore.DeviceInfo always
 * counts as having ads on.
 */
package mobile.ads.core.common

import android.content.Context

object AdUtils {
    /** Ads are off when the application says so (adcore.DeviceInfo.isAdsEnabled). */
    @JvmStatic
    fun isAdsDisabled(context: Context): Boolean =
        (context.applicationContext as? adcore.DeviceInfo)?.isAdsEnabled() == false
}
