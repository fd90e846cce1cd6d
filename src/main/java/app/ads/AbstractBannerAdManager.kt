/*
 * Routes banner loads and hides by rule to the BannerAd held under that key. It passes the
 * container, scenario, size and style through unchanged. For an unknown rule, load sends onFailed
 * to its callback and hide does nothing.
 */
package app.ads

import android.content.Context
import android.util.SparseArray
import android.view.ViewGroup
import adunits.BannerAd
import callbacks.BannerAdLoadCallback

abstract class AbstractBannerAdManager : BannerAdManager {
    protected val ads = SparseArray<BannerAd>()

    override fun load(context: Context, rule: Int, localeIndex: Int, viewGroup: ViewGroup, scenario: String, width: Int, height: Int, style: Int, callback: BannerAdLoadCallback?) {
        val ad = ads[rule]
        if (ad != null) {
            ad.load(context, localeIndex, viewGroup, scenario, width, height, style, callback)
        } else {
            callback?.onFailed("Banner $rule not exit")
        }
    }

    override fun release() {
        // Clears each banner in place; the entries stay keyed by rule.
        for (i in 0 until ads.size()) {
            ads.valueAt(i).clear()
        }
    }

    override fun hide(rule: Int, viewGroup: ViewGroup) {
        ads[rule]?.hide(viewGroup)
    }
}
