/*
 * Banner events relayed from the Mobile Ads AdListener; every method must be implemented.
 */
package mobile.ads.core.common

import com.google.android.gms.ads.LoadAdError

interface BannerAdsCallBack {
    fun onAdLoaded()
    fun onAdClicked()
    fun onAdFailedToLoad(loadAdError: LoadAdError)
    fun onAdOpened()
    fun onAdClosed()
    fun onAdImpression()
}
