/*
 * Loads a native ad by walking a three-tier chain of ad unit IDs supplied by subclasses: high,
 * then common, then low. Each tier calls the subclass's requestNativeAd with its ID and a failure
 * lambda that starts the next tier. A tier whose ID is empty is skipped straight to the next one.
 * Only the low tier reports failure to the caller's callback, and it first drops the container
 * from the shown-group set. Ads settings and debug logging are read from the Application when it
 * implements AdsConfig, and fall back to fixed defaults otherwise.
 */
package com.fenvaro.promotion.ads.rule

import adcore.DeviceInfo as AdsConfig
import callback.NativeAdLoadCallback
import android.app.Application
import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.ViewGroup
import ads.base.AdWrapper as NativeAdHolder
import adunits.NativeAd2

abstract class AbsNativeAdsRule : NativeAd2 {
    /**
     * Per-container ad holders; subclasses reach the map through the open getAdViewMap, which can
     * be overridden to supply another map.
     */
    private val adViewMap: MutableMap<ViewGroup, NativeAdHolder> = mutableMapOf()
    protected open fun getAdViewMap() = adViewMap
    protected open fun getLogTag(): String = AbsNativeAdsRule::class.java.simpleName
    /**
     * Containers marked as shown; when the whole chain fails, the low tier removes the container
     * from this field directly.
     */
    private val shownGroups = mutableSetOf<ViewGroup>()
    protected open fun getShownGroups() = shownGroups

    override fun clear() {

    }

    /**
     * 获取用户自定义广告Key
     */
    open fun getAdsKey(application: Application, source: Int, type: Int): String {
        // With no AdsConfig on the Application there is no key source, so an empty string is
        // returned.
        return if (application is AdsConfig) {
            application.getAdsKey(source, type)
        } else {
            ""
        }
    }

    /**
     * 广告允许展示
     */
    open fun isAdsAllowed(application: Application): Boolean {
        // Ads default to allowed when the Application does not implement AdsConfig.
        return if (application is AdsConfig) {
            application.isAdsEnabled()
        } else {
            true
        }
    }

    /**
     * 广告日志打印
     */
    open fun isAdsDebug(application: Application): Boolean {
        // Short-circuits to false unless the Application is an AdsConfig whose debug mode is on.
        return application is AdsConfig && application.isDebugMode()
    }

    /**
     * 申请原生广告, 失败时通过 failed 回调错误信息
     */
    protected abstract fun requestNativeAd(
        context: Context,
        container: ViewGroup?,
        adKey: String,
        position: Int,
        scenario: String,
        height: Int,
        weight: Int,
        callback: NativeAdLoadCallback?,
        failed: (String, Int) -> Unit
    )

    /**
     * 高优先级申请, 失败或无广告ID时转中优先级
     */
    protected fun loadHighQualityAds(
        context: Context,
        source: Int,
        container: ViewGroup?,
        position: Int,
        scenario: String,
        height: Int,
        weight: Int,
        callback: NativeAdLoadCallback?
    ) {
        // Entry point of the chain; for example, with an empty high ID and a non-empty common ID,
        // no high request is made and the common tier requests with the original position.
        getHighAdUnitId(context, source).let {
            if (TextUtils.isEmpty(it).not()) {
                requestNativeAd(
                    context, container, it, position, scenario, height, weight, callback
                ) { msg, failedPosition ->
                    isDebug(context).let {
                        if (it) {
                            Log.i(getLogTag(), "Load high quality failed")
                            Log.i(getLogTag(), msg)
                        }
                    }
                    // The position reported by the failed request, not the original one, is passed
                    // on, so a subclass can change the slot the next tier fills.
                    loadCommonQualityAds(
                        context, source, container, failedPosition, scenario, height, weight, callback
                    )
                }
            } else {
                isDebug(context).let {
                    if (it) {
                        Log.i(getLogTag(), "High quality AdUnitId is empty")
                    }
                }
                loadCommonQualityAds(
                    context, source, container, position, scenario, height, weight, callback
                )
            }
        }
    }

    /**
     * 中优先级申请, 失败或无广告ID时转低优先级
     */
    private fun loadCommonQualityAds(
        context: Context,
        source: Int,
        container: ViewGroup?,
        position: Int,
        scenario: String,
        height: Int,
        weight: Int,
        callback: NativeAdLoadCallback?
    ) {
        getCommonAdUnitId(context, source).let {
            if (TextUtils.isEmpty(it).not()) {
                requestNativeAd(
                    context, container, it, position, scenario, height, weight, callback
                ) { msg, failedPosition ->
                    isDebug(context).let {
                        if (it) {
                            Log.i(getLogTag(), "Load Common quality failed")
                            Log.i(getLogTag(), msg)
                        }
                    }
                    // Same hand-off as the high tier: the reported failedPosition moves on to the
                    // last tier.
                    loadLowQualityAds(
                        context, source, container, failedPosition, scenario, height, weight, callback
                    )
                }
            } else {
                isDebug(context).let {
                    if (it) {
                        Log.i(getLogTag(), "Common quality AdUnitId is empty")
                    }
                }
                loadLowQualityAds(
                    context, source, container, position, scenario, height, weight, callback
                )
            }
        }
    }

    /**
     * 低优先级申请, 失败或无广告ID时回调错误
     */
    private fun loadLowQualityAds(
        context: Context,
        source: Int,
        container: ViewGroup?,
        position: Int,
        scenario: String,
        height: Int,
        weight: Int,
        callback: NativeAdLoadCallback?
    ) {
        getLowAdUnitId(context, source).let {
            if (TextUtils.isEmpty(it).not()) {
                // No tier follows this one, so the failedPosition from this request is ignored.
                requestNativeAd(
                    context, container, it, position, scenario, height, weight, callback
                ) { msg, _ ->
                    isDebug(context).let {
                        if (it) {
                            Log.i(getLogTag(), "Load low quality failed")
                            Log.i(getLogTag(), "$msg")
                        }
                    }
                    // Failure here ends the chain, so the container stops being treated as shown
                    // before onFailed; with a null callback the failure is only logged, and only
                    // in debug.
                    if (shownGroups.contains(container)) {
                        shownGroups.remove(container)
                    }
                    callback?.onFailed(msg)
                }
            } else {
                isDebug(context).let {
                    if (it) {
                        Log.i(getLogTag(), "Low quality AdUnitId is empty")
                    }
                }
                if (shownGroups.contains(container)) {
                    shownGroups.remove(container)
                }
                // A fixed message is reported when the low tier has no ID to try.
                callback?.onFailed("AdUnitId is empty")
            }
        }
    }

    /**
     * Each of the three ID getters can return an empty string to skip its tier; the non-null
     * return type rules out null.
     */
    protected abstract fun getHighAdUnitId(context: Context, source: Int): String

    protected abstract fun getCommonAdUnitId(context: Context, source: Int): String

    protected abstract fun getLowAdUnitId(context: Context, source: Int): String

    /**
     * Resolves the Application through applicationContext, so any Context works; if
     * applicationContext is not an Application, logging stays off.
     */
    protected fun isDebug(context: Context): Boolean {
        return context.applicationContext.let {
            if (it is Application) {
                isAdsDebug(it)
            } else {
                false
            }
        }
    }
}
