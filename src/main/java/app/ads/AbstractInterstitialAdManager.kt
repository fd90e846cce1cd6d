/*
 * Routes interstitial calls by rule to the InterstitialAd2 held under that key, which subclasses
 * supply. For an unknown rule, the queries fall back to false and load reports onFailed instead.
 * Show passes on the ad unit's own Boolean, so false covers both a missing rule and whatever the
 * unit returns.
 */
package app.ads

import android.app.Activity
import android.content.Context
import android.util.SparseArray
import adunits.InterstitialAd2
import callbacks.InterstitialAdLoadCallback2
import callbacks.InterstitialAdShowCallback

abstract class AbstractInterstitialAdManager : InterstitialAdManager {
    protected val ads = SparseArray<InterstitialAd2>()

    override fun load(context: Context, rule: Int, localeIndex: Int, callback: InterstitialAdLoadCallback2<Unit>?) {
        val ad = ads[rule]
        if (ad != null) {
            ad.load(context, localeIndex, callback)
        } else {
            callback?.onFailed("InterstitialAd $rule not exit")
        }
    }

    override fun release() {
        // Clears each ad but leaves it registered, so later calls with the same rule still reach
        // it.
        for (i in 0 until ads.size()) {
            ads.valueAt(i).clear()
        }
    }

    override fun isLoaded(rule: Int): Boolean {
        return ads[rule]?.isLoaded() ?: false
    }

    override fun show(activity: Activity, rule: Int, scenario: String, callback: InterstitialAdShowCallback?): Boolean {
        return ads[rule]?.show(activity, scenario, callback) ?: false
    }

    override fun isShowing(rule: Int): Boolean {
        return ads[rule]?.isShowing() ?: false
    }
}
