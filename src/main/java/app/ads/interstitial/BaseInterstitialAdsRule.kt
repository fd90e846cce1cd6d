/*
 * Wraps the Google Mobile Ads InterstitialAd load and show flow behind the AbsInterstitialAdsRule
 * contract, holding at most one loaded ad in loadedAd. load() checks isAdsAllowed and then hands
 * off to loadHighQualityAds, while loadAds() sends the actual SDK request.
 * InterstitialLoadCallback stores the ad and clears the loading flag on success, or passes the
 * error text to failedBlock. show() attaches a FullScreenListener, which drops the stored ad on
 * dismissal, so each shown ad needs a new load before the next show.
 */
package app.ads.interstitial

import android.app.Activity
import android.app.Application
import android.content.Context
import callbacks.InterstitialAdLoadCallback2
import callbacks.InterstitialAdShowCallback
import com.fenvaro.promotion.ads.rule.AbsInterstitialAdsRule
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

abstract class BaseInterstitialAdsRule : AbsInterstitialAdsRule() {

    private var loadedAd: InterstitialAd? = null

    /**
     * Returns an empty string when the application context is not an Application; otherwise the
     * key comes from getAdsKey with the given index and id.
     */
    protected fun resolveAdUnitId(context: Context, index: Int, id: Int): String {
        val application = context.applicationContext
        if (application is Application) {
            return getAdsKey(application, index, id)
        }
        return ""
    }

    override fun load(context: Context, index: Int, callback: InterstitialAdLoadCallback2<Unit>?) {
        val application = context.applicationContext
        // When the application context is not an Application, the allow check is skipped and
        // loading goes ahead.
        if (application is Application && !isAdsAllowed(application)) {
            callback?.onFailed("Ads are not allowed")
            return
        }
        loadHighQualityAds(context, index, callback)
    }

    override fun isLoaded(): Boolean {
        return loadedAd != null
    }

    override fun show(activity: Activity, scenario: String, callback: InterstitialAdShowCallback?): Boolean {
        val application = activity.application
        // When ads are not allowed, nothing is shown and the callback is never called.
        if (!isAdsAllowed(application)) {
            return false
        }
        // Returns true only when an ad was loaded; the listener is attached before show() on the
        // same ad.
        loadedAd?.apply {
            fullScreenContentCallback = FullScreenListener(callback, this@BaseInterstitialAdsRule)
            show(activity)
            return true
        }
        return false
    }

    /**
     * Resets the loading flag and the stored ad together, so isLoaded() reports false afterwards.
     */
    override fun clear() {
        setLoading(false)
        loadedAd = null
    }

    override fun loadAds(
        context: Context,
        key: String,
        callback: InterstitialAdLoadCallback2<Unit>?,
        failedBlock: (String) -> Unit
    ) {
        // A fresh request with default settings is built for each load.
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(
            context, key, adRequest,
            InterstitialLoadCallback(failedBlock, this, callback)
        )
    }

    protected fun setLoadedAd(ad: InterstitialAd?) {
        loadedAd = ad
    }

    class InterstitialLoadCallback(
        private val failedBlock: (String) -> Unit,
        private val rule: BaseInterstitialAdsRule,
        private val callback: InterstitialAdLoadCallback2<Unit>?
    ) : InterstitialAdLoadCallback() {

        override fun onAdLoaded(interstitialAd: InterstitialAd) {
            super.onAdLoaded(interstitialAd)
            // The ad is stored before callback.onLoaded runs, so isLoaded() already returns true
            // inside that callback.
            rule.setLoadedAd(interstitialAd)
            rule.setLoading(false)
            callback?.onLoaded(Unit)
        }

        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            super.onAdFailedToLoad(loadAdError)
            // The error text goes only to failedBlock; callback is not called from here.
            failedBlock(loadAdError.toString())
        }
    }

    class FullScreenListener(
        private val callback: InterstitialAdShowCallback?,
        private val rule: BaseInterstitialAdsRule
    ) : FullScreenContentCallback() {

        override fun onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent()
            // The ad is cleared before onDismissed runs, so a load started from that callback sees
            // isLoaded() as false.
            rule.setLoadedAd(null)
            callback?.onDismissed()
        }

        override fun onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent()
            callback?.onShown()
        }
    }
}
