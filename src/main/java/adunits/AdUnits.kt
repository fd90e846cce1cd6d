/*
 * Declares the contracts for single ad units of each format, which rules implement and managers
 * call. Interstitial and app-open units expose load, loaded and loading checks and a show that
 * needs an Activity; banner and native units load into a ViewGroup and release or hide it. Every
 * unit has clear, so a manager can reset any unit the same way.
 */
package adunits

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import callback.NativeAdLoadCallback
import callbacks.AppOpenAdLoadCallback
import callbacks.AppOpenAdShowCallback
import callbacks.BannerAdLoadCallback
import callbacks.InterstitialAdLoadCallback2
import callbacks.InterstitialAdShowCallback

/** One interstitial ad unit, as a rule implements it and a manager drives it. */
interface InterstitialAd2 {
    fun load(context: Context, index: Int, callback: InterstitialAdLoadCallback2<Unit>?)
    fun isLoaded(): Boolean
    /**
     * Showing needs an Activity and a scenario string, and the result is a Boolean.
     */
    fun show(activity: Activity, scenario: String, callback: InterstitialAdShowCallback?): Boolean
    /** No rule tracks a showing state: an interstitial counts as not showing. */
    fun isShowing(): Boolean = false
    fun isLoading(): Boolean
    fun clear()
}

/** One native ad unit: loads into a container and releases it. */
interface NativeAd2 {
    /**
     * The native load takes the container, placement and close icon resource with the callback;
     * releaseAd takes the same container.
     */
    fun loadAd(context: Context, typeLow: Int, viewGroup: ViewGroup, scenario: String, adChoicesPlacement: Int, closeIconRes: Int, adLoadCallback: NativeAdLoadCallback?)
    fun releaseAd(viewGroup: ViewGroup)
    fun clear()
}

/** One banner ad unit. */
interface BannerAd {
    fun load(context: Context, index: Int, viewGroup: ViewGroup, scenario: String, width: Int, height: Int, style: Int, callback: BannerAdLoadCallback?)
    fun hide(viewGroup: ViewGroup)
    fun clear()
}

/** One app-open ad unit. */
interface AppOpenAd {
    fun load(context: Context, index: Int, callback: AppOpenAdLoadCallback?)
    fun isAdsLoaded(): Boolean
    fun isShowing(): Boolean
    fun canShow(context: Context): Boolean
    fun isExpired(): Boolean
    /**
     * Callers can check isAdsLoaded, isExpired and canShow before show; the interface itself
     * enforces no order, and group may be null.
     */
    fun show(activity: Activity, group: ViewGroup?, callback: AppOpenAdShowCallback?)
    fun isLoading(): Boolean
    fun clear()
}

/**
 * RewardedAd has only clear, so through this interface a rewarded unit can be released but not
 * loaded or shown.
 */
interface RewardedAd {
    fun clear()
}
