package com.fenvaro.promotion.ads.helper

import adfactory.AdSourceFactory
import adsource.AdSource
import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import callbacks.BannerAdLoadCallback
import callbacks.InterstitialAdShowCallback
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import consent.ConsentCallback
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import promotion.AppUtils
import net.fenvaro.android.xmlparser.application.AbstractApplication

/**
 * The app's ad facade: drives the interstitial, native and banner rule registries of the
 * application's ad source. Every caller carries on when no ad comes.
 */
class AdsHelper private constructor(private val application: Application) {
    private val adSource: AdSource = (application as? AbstractApplication)?.getAdSources()?.firstOrNull()
        ?: AdSourceFactory.get().createAdSource()
    private val interstitialManager = adSource.createInterstitialManager(application)
    private val nativeManager = adSource.createNativeManager(application)
    private val bannerManager = adSource.createBannerManager(application)
    private var nativeAdView: FrameLayout? = null
    private var bannerAdView: FrameLayout? = null
    private var exitBannerLayout: FrameLayout? = null

    init {
        interstitialManager.load(application, RULE_INTERSTITIAL, 0, null)
    }

    fun loadBannerAd(context: Context, viewGroup: ViewGroup) {
        bannerManager.load(context, AdSourceFactory.BANNER_MEDIUM_RECTANGLE, 0, viewGroup, "", viewGroup.width, 0, 0, null)
    }

    fun destroyBannerAd(viewGroup: ViewGroup) {
        bannerManager.hide(AdSourceFactory.BANNER_MEDIUM_RECTANGLE, viewGroup)
    }

    fun loadLargeBannerAd(context: Context, viewGroup: ViewGroup) {
        bannerManager.load(context, AdSourceFactory.BANNER_LARGE, 0, viewGroup, "", viewGroup.width, 0, 0, null)
    }

    fun destroyLargeBannerAd(viewGroup: ViewGroup) {
        bannerManager.hide(AdSourceFactory.BANNER_LARGE, viewGroup)
    }

    fun loadNativeAd(context: Context, viewGroup: ViewGroup) {
        nativeManager.load(context, RULE_NATIVE_MEDIUM, 0, viewGroup, "", NativeAdOptions.ADCHOICES_TOP_RIGHT, 0, null)
    }

    fun destroyNativeAd(viewGroup: ViewGroup) {
        nativeManager.hide(RULE_NATIVE_MEDIUM, viewGroup)
    }

    /** The exit native ad's container, loading into it on first use; empty while no ad came. */
    fun getNativeAdView(): FrameLayout? = nativeAdView ?: FrameLayout(application).also {
        nativeAdView = it
        nativeManager.load(application, RULE_NATIVE_EXIT, 0, it, "exit", NativeAdOptions.ADCHOICES_TOP_RIGHT, 0, null)
    }

    /** The exit banner's container, loading into it on first use; empty while no ad came. */
    fun getBannerAdView(): FrameLayout? = bannerAdView ?: FrameLayout(application).also {
        bannerAdView = it
        bannerManager.load(application, AdSourceFactory.BANNER_MEDIUM_RECTANGLE, 0, it, "exit", 0, 0, 0, null)
    }

    fun getExitBannerLayout(): FrameLayout? = exitBannerLayout

    fun loadExitBanner(activity: Activity, adName: String, callback: callback.BannerAdLoadCallback) {
        val layout = FrameLayout(activity)
        exitBannerLayout = layout
        bannerManager.load(activity, AdSourceFactory.BANNER_EXIT_LARGE, 0, layout, adName, 0, 0, 0, object : BannerAdLoadCallback {
            override fun onFailed(message: String) {
                callback.onAdFailedToLoad(message)
            }

            override fun onClosed() {
                releaseExitBanner()
            }
        })
    }

    fun releaseExitBanner() {
        exitBannerLayout?.let { bannerManager.hide(AdSourceFactory.BANNER_EXIT_LARGE, it) }
        exitBannerLayout = null
    }

    /**
     * Shows the interstitial if one is loaded; reload loads the next one. False when none was
     * shown: the caller then carries on at once.
     */
    fun showInterstitialAd(activity: Activity, scenario: String, reload: Boolean, callback: InterstitialAdShowCallback?): Boolean {
        val shown = interstitialManager.show(activity, RULE_INTERSTITIAL, scenario, callback)
        if (reload && !interstitialManager.isLoaded(RULE_INTERSTITIAL)) {
            interstitialManager.load(activity, RULE_INTERSTITIAL, 0, null)
        }
        return shown
    }

    /** The launch screen's interstitial (launch rule): loaded as the splash starts, shown at its end. */
    fun loadLaunchAd(context: Context) = interstitialManager.load(context, RULE_LAUNCH, 0, null)

    fun showLaunchAd(activity: Activity, callback: InterstitialAdShowCallback): Boolean =
        interstitialManager.show(activity, RULE_LAUNCH, "launch", callback)

    fun isFullscreenAdLoaded(): Boolean = interstitialManager.isLoaded(RULE_INTERSTITIAL)

    fun showFullscreenAd(activity: Activity): Boolean = showInterstitialAd(activity, "exit", false, null)

    /** Asks the consent platform whether ads may be requested. */
    fun requestConsent(activity: Activity, callback: ConsentCallback) {
        val parameters = ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build()
        UserMessagingPlatform.getConsentInformation(activity).requestConsentInfoUpdate(activity, parameters,
            { callback.onConsentInfoUpdateSuccess() },
            { error -> callback.onConsentInfoUpdateFailure(error.message) })
    }

    /** Whether the screens hide their ad layout: true once the ads are removed (VIP). */
    fun hideAdLayoutFlow(): Flow<Boolean> = flow { emit(AppUtils.isAdsRemoved(application)) }

    /** The next app start shows no presentation ad. */
    fun skipNextAppOpenAd() {
        AbstractApplication.adPresentationShown = true
    }

    companion object {
        const val RULE_INTERSTITIAL = 100
        const val RULE_LAUNCH = 102
        const val RULE_NATIVE_MEDIUM = 301
        const val RULE_NATIVE_EXIT = 308
        private var instance: AdsHelper? = null

        @JvmStatic
        fun getInstance(application: Application): AdsHelper =
            instance?.takeIf { it.application === application } ?: AdsHelper(application).also { instance = it }
    }
}
