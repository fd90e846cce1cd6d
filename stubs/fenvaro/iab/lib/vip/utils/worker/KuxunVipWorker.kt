// Stand-in for the billing library's purchase and sale sync: with no billing service there is
// nothing to sync; it only notes that it was started.
package fenvaro.iab.lib.vip.utils.worker

import android.content.Context

object KuxunVipWorker {
    var startCount = 0
        private set

    @JvmStatic
    fun start(context: Context) {
        startCount++
    }
}
