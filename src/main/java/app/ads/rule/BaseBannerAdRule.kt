/*
 * Loads an AdView banner into a ViewGroup through the base rule's quality chain, taking each
 * level's unit key and view from the subclass slots. load checks whether ads are allowed,
 * registers the group as active and starts at the high level. loadAd attaches a listener that
 * places the banner only while the group is still active. The active-group set and the banner map
 * are shared with hide, which undoes both, so a load that finishes late is destroyed instead of
 * shown.
 */
package app.ads.rule

import ads.wrapper.AdViewWrapper
import android.app.Application
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import callbacks.BannerAdLoadCallback
import com.fenvaro.promotion.ads.rule.AbsBannerAdsRule
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

/**
 * Banner rule on AdView: the size comes from the subclass, the ad unit of each quality level from
 * its build*Ad slot (middle = high, top = common, bottom = low, in the order of their numbers).
 */
abstract class BaseBannerAdRule : AbsBannerAdsRule() {
    abstract fun createAdSize(context: Context, width: Int): AdSize

    abstract fun getRuleName(): String

    abstract fun buildTopAd(context: Context, adView: View, source: Int): Pair<String?, View?>

    abstract fun buildBottomAd(context: Context, adView: View, source: Int): Pair<String?, View?>

    abstract fun buildMiddleAd(context: Context, adView: View, source: Int): Pair<String?, View?>

    override fun getTag(): String = getRuleName()

    /**
     * The key of one slot and an AdView for it (an AdView takes its unit id once); an empty key
     * keeps the given view.
     */
    protected fun buildAd(context: Context, adView: View, source: Int, typeId: Int): Pair<String?, View?> {
        // Without an Application context, or when the application does not implement DeviceInfo,
        // the key is empty and the caller's view is reused.
        val application = context.applicationContext as? Application ?: return Pair("", adView)
        val key = (application as? adcore.DeviceInfo)?.getAdsKey(source, typeId).orEmpty()
        if (key.isEmpty()) return Pair(key, adView)
        // The new view copies the size of the passed view when that is an AdView; otherwise its
        // size stays unset.
        return Pair(key, AdView(context).apply {
            adSize = (adView as? AdView)?.adSize
            adUnitId = key
        })
    }

    /**
     * Null results from a subclass slot are normalised to an empty key and the original view; the
     * other two levels do the same.
     */
    override fun getHighQualityAd(context: Context, adView: View, source: Int) =
        buildMiddleAd(context, adView, source).let { Pair(it.first.orEmpty(), it.second ?: adView) }

    override fun getCommonQualityAd(context: Context, adView: View, source: Int) =
        buildTopAd(context, adView, source).let { Pair(it.first.orEmpty(), it.second ?: adView) }

    override fun getLowQualityAd(context: Context, adView: View, source: Int) =
        buildBottomAd(context, adView, source).let { Pair(it.first.orEmpty(), it.second ?: adView) }

    /** style is the close icon (0: none). */
    override fun load(context: Context, index: Int, viewGroup: ViewGroup, scenario: String, width: Int, height: Int, style: Int, callback: BannerAdLoadCallback?) {
        val application = context.applicationContext
        // Only an Application context can be checked; any other context skips the check and loads.
        if (application is Application && !isAdsAllowed(application)) {
            callback?.onFailed("Ads are not allowed")
            return
        }
        // Registering the group before loading lets onAdLoaded tell whether hide ran in the
        // meantime.
        getActiveGroups().add(viewGroup)
        val adView = AdView(context).apply { adSize = createAdSize(context, width) }
        loadHighQualityBanner(context, index, viewGroup, adView, Color.TRANSPARENT, style, 0, callback)
    }

    override fun loadAd(viewGroup: ViewGroup, adView: View, backgroundColor: Int, closeIconRes: Int, padding: Int, callback: BannerAdLoadCallback?, onFailure: (String) -> Unit) {
        val banner = adView as AdView
        banner.adListener = object : AdListener() {
            override fun onAdLoaded() {
                // hide removed this group while the ad was loading, so the banner is dropped
                // rather than shown.
                if (!getActiveGroups().contains(viewGroup)) {
                    banner.destroy()
                    return
                }
                // put returns the banner previously held for this group, which is destroyed so
                // only one stays alive per group.
                getBannerViews().put(viewGroup, AdViewWrapper(banner))?.destroy()
                addBannerToViewGroup(viewGroup, banner, backgroundColor, closeIconRes, padding, callback)
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                onFailure(loadAdError.toString())
            }
        }
        banner.loadAd(AdRequest.Builder().build())
    }

    override fun hide(viewGroup: ViewGroup) {
        getActiveGroups().remove(viewGroup)
        getBannerViews().remove(viewGroup)?.destroy()
        viewGroup.removeAllViews()
    }
}
