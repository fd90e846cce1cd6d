/*
 * Sorts the active network into NONE, WIFI or MOBILE through the deprecated NetworkInfo API.
 */
package network

import android.content.Context
import android.net.ConnectivityManager
import com.fenvaro.network_state.enums.NetworkState

object NetworkStateUtils {
    @Suppress("DEPRECATION")
    fun getNetworkState(context: Context): NetworkState {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = manager.activeNetworkInfo
        return when {
            info == null || !info.isConnected -> NetworkState.NONE
            // Any connected type but Wi-Fi, such as mobile data or ethernet, counts as MOBILE.
            info.type == ConnectivityManager.TYPE_WIFI -> NetworkState.WIFI
            else -> NetworkState.MOBILE
        }
    }
}
