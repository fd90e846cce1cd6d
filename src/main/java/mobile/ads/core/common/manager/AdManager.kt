/*
 * A single shared banner loader. It reads the ad unit id from the application, builds an AdView
 * with a listener that forwards every event to the optional callback, places the view in the
 * container, and sends a request.
 */
package mobile.ads.core.common.manager

import android.content.Context
import android.view.ViewGroup
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import mobile.ads.core.common.BannerAdsCallBack

/**
 * Loads a standard banner into a container, on the ad unit the application gives for
 * BANNER_AD_TYPE, and forwards the SDK's events to the callback.
 */
class AdManager private constructor() {
    fun loadBannerAd(context: Context, container: ViewGroup, adSize: AdSize?, callBack: BannerAdsCallBack?): AdView? {
        // An application that is not adcore.DeviceInfo, or that has no key for BANNER_AD_TYPE,
        // gives an empty key; the method then returns null and leaves the container untouched.
        val key = (context.applicationContext as? adcore.DeviceInfo)?.getAdsKey(0, BANNER_AD_TYPE).orEmpty()
        if (key.isEmpty()) return null
        val adView = AdView(context)
        // A null size falls back to the standard BANNER size.
        adView.adSize = adSize ?: AdSize.BANNER
        adView.adUnitId = key
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() { callBack?.onAdLoaded() }
            override fun onAdFailedToLoad(loadAdError: LoadAdError) { callBack?.onAdFailedToLoad(loadAdError) }
            override fun onAdClicked() { callBack?.onAdClicked() }
            override fun onAdOpened() { callBack?.onAdOpened() }
            override fun onAdClosed() { callBack?.onAdClosed() }
            override fun onAdImpression() { callBack?.onAdImpression() }
        }
        // Clearing the container first means repeated loads never stack two banners in it.
        container.removeAllViews()
        container.addView(adView)
        // The request is sent after the listener is set, so load events reach the callback.
        adView.loadAd(AdRequest.Builder().build())
        return adView
    }

    companion object {
        /** The banner's config id: the high slot of the banner rules. */
        const val BANNER_AD_TYPE = 4321
        /**
         * Created together with the companion; getInstance always returns this one instance.
         */
        private val instance = AdManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
