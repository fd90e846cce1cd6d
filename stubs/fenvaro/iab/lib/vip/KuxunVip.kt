// Stand-in for the in-app billing library's VIP client and state (Google Play Billing behind it):
// there is no billing service here, so nothing is ever bought (isVip is false) and no sale runs.
// Only a test's own call (setSaleStore) may put a sale into the store.
package fenvaro.iab.lib.vip

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import store.SaleStore

class KuxunVipState(context: Context) {
    /** Unpaid: no purchase can be made or restored. */
    fun isVip(): Boolean = false

    companion object {
        private var instance: KuxunVipState? = null

        @JvmStatic
        fun setInstance(state: KuxunVipState) {
            instance = state
        }

        @JvmStatic
        fun getInstance(): KuxunVipState = instance ?: error("KuxunVipInitializer has not run")
    }
}

class KuxunVipApi(context: Context) {
    private val store = MutableStateFlow(SaleStore())
    val saleStore: StateFlow<SaleStore> = store
    var released = false
        private set

    /** The billing connection: there is none, so initialisation is over at once. */
    suspend fun awaitInit() {
    }

    fun release() {
        released = true
    }

    /** For tests only: the sale the store reports. */
    fun setSaleStore(sale: SaleStore) {
        store.value = sale
    }

    companion object {
        private var instance: KuxunVipApi? = null

        @JvmStatic
        fun setInstance(api: KuxunVipApi) {
            instance = api
        }

        @JvmStatic
        fun instance(): KuxunVipApi = instance ?: error("KuxunVipInitializer has not run")

        @JvmStatic
        fun isInitialized() = instance != null
    }
}
