/*
 * Routes native ad loads by rule to the NativeAd2 held under that key and reports onFailed when
 * none exists. Hiding maps to the unit's releaseAd for the given container, while release clears
 * every held unit.
 */
package app.ads

import android.content.Context
import android.util.SparseArray
import android.view.ViewGroup
import adunits.NativeAd2
import callback.NativeAdLoadCallback

abstract class AbstractNativeAdManager : NativeAdManager {
    protected val ads = SparseArray<NativeAd2>()

    override fun load(context: Context, rule: Int, localeIndex: Int, viewGroup: ViewGroup, scenario: String, min: Int, max: Int, callback: NativeAdLoadCallback?) {
        val ad = ads[rule]
        if (ad != null) {
            // the ad unit takes the two bounds in the opposite order
            ad.loadAd(context, localeIndex, viewGroup, scenario, max, min, callback)
        } else {
            callback?.onFailed("NativeAd $rule not exit")
        }
    }

    override fun release() {
        for (i in 0 until ads.size()) {
            ads.valueAt(i).clear()
        }
    }

    override fun hide(rule: Int, viewGroup: ViewGroup) {
        // Unlike release, this acts only on one rule's unit and the given view group.
        ads[rule]?.releaseAd(viewGroup)
    }
}
