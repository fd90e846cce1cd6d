/*
 * Reads the current SSID through WifiManager's deprecated connectionInfo, hence the suppression.
 */
package util

import android.content.Context
import android.net.wifi.WifiManager

object WifiUtils {
    /** The SSID of the Wi-Fi without its quotes. */
    @Suppress("DEPRECATION")
    fun getWifiName(context: Context): String {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // A missing connection info or SSID gives an empty string.
        return wifi.connectionInfo?.ssid?.removeSurrounding("\"") ?: ""
    }
}
