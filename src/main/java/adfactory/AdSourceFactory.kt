/*
 * Builds the ad source that hands out managers for interstitial, native and banner ads. The
 * interstitial and native managers come from their rule registries and are cast to the manager
 * types. The banner manager is made fresh and filled with its three rules keyed by the companion's
 * constants.
 */
package adfactory

import adsource.AdSource
import android.app.Application
import app.ads.AbstractBannerAdManager
import app.ads.BannerAdManager
import app.ads.InterstitialAdManager
import app.ads.NativeAdManager
import app.ads.interstitial.AdsRuleRegistry
import app.ads.rule.ExitLargeBannerAdsRule
import app.ads.rule.LargeBannerAdsRule
import app.ads.rule.MediumRectangleBannerAdsRule
import app.promotion.nativeads.NativeAdsRuleRegistry

/**
 * Makes the AdMob ad source: the interstitial and native rule registries and a banner registry
 * (rules BANNER_LARGE, BANNER_MEDIUM_RECTANGLE, BANNER_EXIT_LARGE).
 */
class AdSourceFactory private constructor() {
    /**
     * Each call builds a new source object, and each method on it builds a new manager.
     */
    fun createAdSource(): AdSource = object : AdSource {
        // The registry's result is cast to the manager type; if it is any other type, the cast
        // throws ClassCastException here.
        override fun createInterstitialManager(application: Application) =
            AdsRuleRegistry.create().create() as InterstitialAdManager

        override fun createNativeManager(application: Application) =
            NativeAdsRuleRegistry.craetePlacementId().initAd() as NativeAdManager

        override fun createBannerManager(application: Application): BannerAdManager =
            object : AbstractBannerAdManager() {
                init {
                    // Rules are keyed by the companion constants, so lookups by 401, 402 or 403
                    // find these rules.
                    ads.put(BANNER_LARGE, LargeBannerAdsRule())
                    ads.put(BANNER_MEDIUM_RECTANGLE, MediumRectangleBannerAdsRule())
                    ads.put(BANNER_EXIT_LARGE, ExitLargeBannerAdsRule())
                }
            }
    }

    companion object {
        const val BANNER_LARGE = 401
        const val BANNER_MEDIUM_RECTANGLE = 402
        const val BANNER_EXIT_LARGE = 403
        /**
         * The constructor is private, so this one instance, reached through get, is the only
         * factory.
         */
        private val factory = AdSourceFactory()

        @JvmStatic
        fun get() = factory
    }
}
