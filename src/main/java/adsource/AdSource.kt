/*
 * AdSourceFactory.createAdSource returns an implementation that builds new managers on every call.
 */
package adsource

import android.app.Application
import app.ads.InterstitialAdManager
import app.ads.NativeAdManager
import app.ads.BannerAdManager

/** One ad network's rule registries. */
interface AdSource {
    fun createInterstitialManager(application: Application): InterstitialAdManager
    fun createNativeManager(application: Application): NativeAdManager
    fun createBannerManager(application: Application): BannerAdManager
}
