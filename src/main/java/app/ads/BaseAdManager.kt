/*
 * Holds RewardedAd units keyed by rule and clears each one on release; subclasses add the rest.
 */
package app.ads

import android.util.SparseArray
import adunits.RewardedAd

abstract class BaseAdManager : AdManager {
    protected val ads = SparseArray<RewardedAd>()

    override fun release() {
        for (i in 0 until ads.size()) {
            ads.valueAt(i).clear()
        }
    }
}
