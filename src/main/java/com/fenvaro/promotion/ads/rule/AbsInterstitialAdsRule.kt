/*
 * Loads an interstitial ad by trying high, common and low quality ad unit ids in that order. It
 * moves on when an id is empty or when the subclass's loadAds reports failure through its
 * callback. loadHighQualityAds is the entry point and sets the loading flag; the common and low
 * tiers are reached from it or from the previous tier's failure callback. The flag is cleared in
 * this class only when the low tier gives up, just before onFailed reaches the caller.
 */
package com.fenvaro.promotion.ads.rule

import android.app.Application
import android.content.Context
import android.text.TextUtils
import android.util.Log
import adunits.InterstitialAd2
import adcore.DeviceInfo
import callbacks.InterstitialAdLoadCallback2

/**
 * 类描述：
 * 必要功能：管理插页广告业务
 * 可选功能：高、中、低质量广告加载
 */
abstract class AbsInterstitialAdsRule : InterstitialAd2 {
    private val tag: String = AbsInterstitialAdsRule::class.java.simpleName
    /**
     * The only state kept here; isLoading reports it, and subclasses can reset it through
     * setLoading.
     */
    private var loading = false
    protected open fun getTag(): String = tag
    protected fun setLoading(value: Boolean) { loading = value }
    override fun isLoading(): Boolean = loading

    /**
     * True only when the application context is an Application in debug mode; this gates all
     * logging below.
     */
    protected fun isLogEnabled(context: Context): Boolean {
        val app = context.applicationContext
        return (app is Application) && isDebugEnabled(app)
    }

    /**
     * Does not touch loading, so a direct call leaves isLoading reporting whatever was set before.
     */
    protected fun loadCommonQualityAds(context: Context, source: Int, callback: InterstitialAdLoadCallback2<Unit>?) {
        val adUnitId = getCommonAdsKey(context, source)
        if (TextUtils.isEmpty(adUnitId)) {
            if (isLogEnabled(context)) Log.i(getTag(), "Common quality AdUnitId is empty")
            loadLowQualityAds(context, source, callback)
        } else {
            loadAds(context, adUnitId, callback) { failMessage ->
                if (isLogEnabled(context)) {
                    Log.i(getTag(), "Load common quality failed")
                    Log.i(getTag(), failMessage)
                }
                loadLowQualityAds(context, source, callback)
            }
        }
    }

    protected fun loadHighQualityAds(context: Context, source: Int, callback: InterstitialAdLoadCallback2<Unit>?) {
        // Set without checking its current value, so a call made during a load starts another
        // cascade with its own callback.
        loading = true
        val adUnitId = getHighQualityAdsKey(context, source)
        // Example: the high id is empty and the common id fails with message m, so the low tier
        // runs; if its id is empty too, the callback gets "AdUnitId is empty", and m is only
        // logged.
        if (TextUtils.isEmpty(adUnitId)) {
            if (isLogEnabled(context)) Log.i(getTag(), "High quality AdUnitId is empty")
            loadCommonQualityAds(context, source, callback)
        } else {
            loadAds(context, adUnitId, callback) { failMessage ->
                if (isLogEnabled(context)) {
                    Log.i(getTag(), "Load high quality failed")
                    Log.i(getTag(), failMessage)
                }
                loadCommonQualityAds(context, source, callback)
            }
        }
    }

    protected fun loadLowQualityAds(context: Context, source: Int, callback: InterstitialAdLoadCallback2<Unit>?) {
        val adUnitId = getLowQualityAdsKey(context, source)
        if (TextUtils.isEmpty(adUnitId)) {
            if (isLogEnabled(context)) Log.i(getTag(), "Low quality AdUnitId is empty")
            // Cleared before onFailed, so the callback sees isLoading false and may start a new
            // load.
            loading = false
            callback?.onFailed("AdUnitId is empty")
        } else {
            loadAds(context, adUnitId, callback) { failMessage ->
                if (isLogEnabled(context)) {
                    Log.i(getTag(), "Load low quality failed")
                    Log.i(getTag(), failMessage)
                }
                setLoading(false)
                callback?.onFailed(failMessage)
            }
        }
    }

    protected abstract fun loadAds(
        context: Context,
        adUnitId: String,
        callback: InterstitialAdLoadCallback2<Unit>?,
        onFailure: (String) -> Unit
    )

    protected abstract fun getHighQualityAdsKey(context: Context, source: Int): String
    protected abstract fun getCommonAdsKey(context: Context, source: Int): String
    protected abstract fun getLowQualityAdsKey(context: Context, source: Int): String

    /**
     * Returns an empty string when the application is not a DeviceInfo, and the tier methods treat
     * that as an unset id.
     */
    open fun getAdsKey(application: Application, source: Int, type: Int): String {
        return if (application is DeviceInfo) application.getAdsKey(source, type) else ""
    }

    /**
     * When the application is not a DeviceInfo, debug defaults to off and isAdsAllowed defaults to
     * true.
     */
    open fun isDebugEnabled(application: Application): Boolean {
        return (application as? DeviceInfo)?.isDebugMode() ?: false
    }

    open fun isAdsAllowed(application: Application): Boolean {
        return (application as? DeviceInfo)?.isAdsEnabled() ?: true
    }
}
