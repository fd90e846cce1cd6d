/*
 * Places a banner ad into a host ViewGroup, trying high, common and low quality ad units in turn
 * until one loads. Each tier asks a subclass for a pair holding an ad unit id and a view. It then
 * hands that view to the abstract loadAd, with a failure callback that moves on to the next tier.
 * The view returned by one tier's provider is passed as adView to the next tier's provider.
 * addBannerToViewGroup and createCloseContainer lay the banner out under an optional close icon.
 * The map of host groups to holders and the set of active hosts are shared state that clear tears
 * down.
 */
package com.fenvaro.promotion.ads.rule

import android.app.Application
import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import ads.base.AdWrapper as BannerAdHolder
import adunits.BannerAd
import java.lang.ref.WeakReference
import callbacks.BannerAdLoadCallback

/**
 * 类描述：ad manage
 * 可选功能：高、中、低质量广告展示、移除广告
 */
abstract class AbsBannerAdsRule : BannerAd {
    private val tag: String = AbsBannerAdsRule::class.java.simpleName

    protected open fun getTag(): String = tag
    /**
     * Subclasses may override these accessors to supply their own collections; clear and the low
     * tier work through the accessors, not the fields.
     */
    protected open fun getBannerViews(): MutableMap<ViewGroup, BannerAdHolder> = bannerViews
    protected open fun getActiveGroups(): MutableSet<ViewGroup> = activeGroups

    private val bannerViews: MutableMap<ViewGroup, BannerAdHolder> = mutableMapOf()
    private val activeGroups: MutableSet<ViewGroup> = mutableSetOf()

    /**
     * Empties the active set first, then destroys every tracked holder and empties its host group
     * before clearing the map.
     */
    override fun clear() {
        getActiveGroups().clear()
        getBannerViews().forEach { (viewGroup, bannerAdHolder) ->
            bannerAdHolder.destroy()
            viewGroup.removeAllViews()
        }
        getBannerViews().clear()
    }

    protected fun isLogEnabled(context: Context): Boolean {
        val app = context.applicationContext
        return (app is Application) && isDebugEnabled(app)
    }

    protected open fun loadHighQualityBanner(
        context: Context,
        source: Int,
        viewGroup: ViewGroup,
        adView: View,
        backgroundColor: Int,
        closeIconRes: Int,
        padding: Int,
        callback: BannerAdLoadCallback?
    ) {
        // adHolder is the view the provider returns, and later tiers receive it in place of the
        // incoming adView.
        val (adUnitId, adHolder) = getHighQualityAd(context, adView, source)
        // An empty id skips straight to the next tier without calling loadAd.
        if (TextUtils.isEmpty(adUnitId)) {
            if (isLogEnabled(context)) Log.i(getTag(), "High quality AdUnitId is empty")
            loadCommonQualityBanner(context, source, viewGroup, adHolder, backgroundColor, closeIconRes, padding, callback)
        } else {
            // There is no loading flag here, unlike the app-open and interstitial rules, so every
            // call starts its own cascade.
            loadAd(viewGroup, adHolder, backgroundColor, closeIconRes, padding, callback) { failMessage ->
                if (isLogEnabled(context)) {
                    Log.i(getTag(), "Load high quality failed")
                    Log.i(getTag(), failMessage)
                }
                loadCommonQualityBanner(context, source, viewGroup, adHolder, backgroundColor, closeIconRes, padding, callback)
            }
        }
    }

    protected open fun loadCommonQualityBanner(
        context: Context,
        source: Int,
        viewGroup: ViewGroup,
        adView: View,
        backgroundColor: Int,
        closeIconRes: Int,
        padding: Int,
        callback: BannerAdLoadCallback?
    ) {
        val (adUnitId, adHolder) = getCommonQualityAd(context, adView, source)
        if (TextUtils.isEmpty(adUnitId)) {
            if (isLogEnabled(context)) Log.i(getTag(), "Common quality AdUnitId is empty")
            loadLowQualityBanner(context, source, viewGroup, adHolder, backgroundColor, closeIconRes, padding, callback)
        } else {
            loadAd(viewGroup, adHolder, backgroundColor, closeIconRes, padding, callback) { failMessage ->
                if (isLogEnabled(context)) {
                    Log.i(getTag(), "Load common quality failed")
                    Log.i(getTag(), failMessage)
                }
                loadLowQualityBanner(context, source, viewGroup, adHolder, backgroundColor, closeIconRes, padding, callback)
            }
        }
    }

    protected open fun loadLowQualityBanner(
        context: Context,
        source: Int,
        viewGroup: ViewGroup,
        adView: View,
        backgroundColor: Int,
        closeIconRes: Int,
        padding: Int,
        callback: BannerAdLoadCallback?
    ) {
        val (adUnitId, adHolder) = getLowQualityAd(context, adView, source)
        if (TextUtils.isEmpty(adUnitId)) {
            if (isLogEnabled(context)) Log.i(getTag(), "Low quality AdUnitId is empty")
            // The host leaves the active set only when the low tier gives up, just before onFailed
            // is called.
            if (getActiveGroups().contains(viewGroup)) getActiveGroups().remove(viewGroup)
            callback?.onFailed("AdUnitId is empty")
        } else {
            loadAd(viewGroup, adHolder, backgroundColor, closeIconRes, padding, callback) { failMessage ->
                if (isLogEnabled(context)) {
                    Log.i(getTag(), "Load low quality failed")
                    Log.i(getTag(), failMessage)
                }
                // Same as the empty-id case, but the callback gets loadAd's failure message, so
                // failures in earlier tiers are only logged.
                if (getActiveGroups().contains(viewGroup)) getActiveGroups().remove(viewGroup)
                callback?.onFailed(failMessage)
            }
        }
    }

    abstract fun loadAd(
        viewGroup: ViewGroup,
        adView: View,
        backgroundColor: Int,
        closeIconRes: Int,
        padding: Int,
        callback: BannerAdLoadCallback?,
        onFailure: (String) -> Unit
    )

    /**
     * Each returns its tier's ad unit id and the view to load into; an empty id means that tier is
     * skipped.
     */
    abstract fun getHighQualityAd(context: Context, adView: View, source: Int): Pair<String, View>
    abstract fun getCommonQualityAd(context: Context, adView: View, source: Int): Pair<String, View>
    abstract fun getLowQualityAd(context: Context, adView: View, source: Int): Pair<String, View>

    protected open fun addBannerToViewGroup(
        group: ViewGroup?,
        adView: View,
        backgroundColor: Int,
        closeIconRes: Int,
        padding: Int,
        callback: BannerAdLoadCallback? = null
    ) {
        // A null group makes this a no-op, and the background is left untouched.
        group ?: return
        group.setBackgroundColor(backgroundColor)
        // A closeIconRes of 0 means no close button, and the ad view then replaces the group's
        // contents directly.
        if (closeIconRes != 0) {
            val context = adView.context
            val closeContainerRef = createCloseContainer(context, closeIconRes, padding, callback)
            // Once createCloseContainer returns, the layout is only weakly held, so get can yield
            // null; the fallback below then adds the bare ad view.
            val container = closeContainerRef.get()
            if (container != null) {
                // Overrides of createCloseContainer must return a LinearLayout, or this cast
                // throws ClassCastException.
                val layout = container as LinearLayout
                (adView.parent as? ViewGroup)?.removeAllViews()
                // Added after the close icon, so the icon sits above the ad in the vertical
                // layout, and the ad spans the full width.
                layout.addView(adView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                group.removeAllViews()
                group.addView(container)
            } else {
                group.removeAllViews()
                group.addView(adView)
            }
        } else {
            group.removeAllViews()
            group.addView(adView)
        }
    }

    /**
     * Builds a vertical LinearLayout holding only the close icon, aligned to the end edge with the
     * same padding on all four sides; addBannerToViewGroup appends the ad view under it.
     */
    protected open fun createCloseContainer(context: Context, closeIconRes: Int, padding: Int, callback: BannerAdLoadCallback?): WeakReference<ViewGroup> {
        val linearLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val closeIcon = ImageView(context).apply {
            setImageResource(closeIconRes)
            setPadding(padding, padding, padding, padding)
        }
        with(linearLayout) {
            removeAllViews()
            addView(closeIcon, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.END or Gravity.CENTER_VERTICAL
            })
        }

        // A click only notifies onClosed; nothing here removes the banner from its host.
        closeIcon.setOnClickListener {
            callback?.onClosed()
        }
        return WeakReference(linearLayout)
    }

    /**
     * Both checks fall back when the application is not a DeviceInfo: debug is off and ads are
     * allowed.
     */
    open fun isDebugEnabled(application: Application): Boolean {
        return (application as? adcore.DeviceInfo)?.isDebugMode() ?: false
    }

    open fun isAdsAllowed(application: Application): Boolean {
        return (application as? adcore.DeviceInfo)?.isAdsEnabled() ?: true
    }
}
