/*
 * Routes app-open ad calls by an integer rule to the AppOpenAd held under that key. Subclasses
 * supply these ads, since nothing here adds one. For an unknown rule, each query returns false,
 * show does nothing and load reports an error. Release clears each held ad but keeps the entries.
 */
package app.ads

import android.app.Activity
import android.content.Context
import android.util.SparseArray
import android.view.ViewGroup
import adunits.AppOpenAd
import callbacks.AppOpenAdLoadCallback
import callbacks.AppOpenAdShowCallback

abstract class AbstractAppOpenAdManager : AppOpenAdManager {
    /**
     * SparseArray lookups give null for an absent rule, and each method turns that null into its
     * fallback.
     */
    protected val ads = SparseArray<AppOpenAd>()

    override fun load(context: Context, rule: Int, localeIndex: Int, callback: AppOpenAdLoadCallback?) {
        val ad = ads[rule]
        if (ad != null) {
            ad.load(context, localeIndex, callback)
        } else {
            callback?.onError("AppOpenAd $rule not exit")
        }
    }

    override fun release() {
        for (i in 0 until ads.size()) {
            ads.valueAt(i).clear()
        }
    }

    override fun isLoaded(rule: Int): Boolean {
        return ads[rule]?.isAdsLoaded() ?: false
    }

    override fun isShowing(rule: Int): Boolean {
        return ads[rule]?.isShowing() ?: false
    }

    override fun canShow(context: Context, rule: Int): Boolean {
        return ads[rule]?.canShow(context) ?: false
    }

    override fun isExpired(rule: Int): Boolean {
        return ads[rule]?.isExpired() ?: false
    }

    override fun show(activity: Activity, rule: Int, group: ViewGroup?, callback: AppOpenAdShowCallback?) {
        ads[rule]?.show(activity, group, callback)
    }
}
