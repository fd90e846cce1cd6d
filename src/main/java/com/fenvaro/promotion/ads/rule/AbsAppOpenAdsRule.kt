/*
 * Loads an app-open ad by trying high, common and low quality ad unit ids in that order. It moves
 * to the next tier when a tier's id is empty or when the subclass's loadAds reports failure
 * through its callback. loadHighQualityAds is the entry point and claims the loading flag, and
 * each later tier is reached from the previous tier's failure path. The loading and loaded flags
 * are the only shared state.
 */
package com.fenvaro.promotion.ads.rule

import android.app.Application
import android.content.Context
import android.text.TextUtils
import android.util.Log
import adunits.AppOpenAd
import adcore.DeviceInfo
import callbacks.InterstitialAdLoadCallback2

/**
 * 类描述：ad manage
 * 可选功能：高、中、低质量广告展示机制
 */
abstract class AbsAppOpenAdsRule : AppOpenAd {
    private val tag: String = AbsAppOpenAdsRule::class.java.simpleName
    /**
     * Set when a cascade starts and cleared in this class only when the low tier gives up;
     * clearing it after a successful load is up to subclasses through setLoading.
     */
    private var loading = false
    /**
     * Never set in this class; isAdsLoaded reports whatever subclasses store through setLoaded.
     */
    private var loaded = false

    protected open fun getTag(): String = tag
    protected fun isLoaded(): Boolean = loaded
    protected fun setLoading(value: Boolean) { loading = value }
    protected fun setLoaded(value: Boolean) { loaded = value }

    override fun isLoading(): Boolean = loading
    override fun isAdsLoaded(): Boolean = loaded
    override fun clear() {}

    /**
     * True only when the application context is an Application whose isDebugEnabled returns true;
     * this gates every Log.i call below.
     */
    protected fun isLogEnabled(context: Context): Boolean {
        val app = context.applicationContext
        return (app is Application) && isDebugEnabled(app)
    }

    protected fun loadHighQualityAds(context: Context, source: Int, callback: InterstitialAdLoadCallback2<Unit>?) {
        // A call made while loading is set returns at once, and its callback is never notified.
        if (loading) return
        loading = true
        val adUnitId = getHighQualityAdsKey(context, source)
        // An empty id skips the tier without calling loadAds. Example: the high id is empty, the
        // common id fails with message m and the low id is empty; the callback then gets "AdUnitId
        // is empty", and m is only logged.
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

    /**
     * Does not check or set loading itself; it relies on the caller having set it, as
     * loadHighQualityAds does.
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

    protected fun loadLowQualityAds(context: Context, source: Int, callback: InterstitialAdLoadCallback2<Unit>?) {
        val adUnitId = getLowQualityAdsKey(context, source)
        if (TextUtils.isEmpty(adUnitId)) {
            if (isLogEnabled(context)) Log.i(getTag(), "Low quality AdUnitId is empty")
            // Reset before onFailed so that a new load started from the callback is not dropped by
            // the guard in loadHighQualityAds.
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
     * that as a missing id.
     */
    open fun getAdsKey(application: Application, source: Int, type: Int): String {
        return if (application is DeviceInfo) application.getAdsKey(source, type) else ""
    }

    open fun isDebugEnabled(application: Application): Boolean {
        return (application as? DeviceInfo)?.isDebugMode() ?: false
    }

    /**
     * Defaults to true when the application is not a DeviceInfo, while isDebugEnabled defaults to
     * false.
     */
    open fun isAdsAllowed(application: Application): Boolean {
        return (application as? DeviceInfo)?.isAdsEnabled() ?: true
    }
}
