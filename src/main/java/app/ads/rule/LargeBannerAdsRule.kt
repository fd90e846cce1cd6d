/*
 * Defines a banner rule whose ads span the full available width at a height of 250. It builds top,
 * middle and bottom ads through the inherited buildAd, with a separate constant for each slot.
 */
package app.ads.rule

import android.content.Context
import android.view.View
import com.google.android.gms.ads.AdSize

/**
 * 大横幅广告请求规则
 */
class LargeBannerAdsRule : BaseBannerAdRule() {

    private val ruleName: String = LargeBannerAdsRule::class.java.simpleName

    /**
     * Context and width are unused, because AdSize.FULL_WIDTH already makes the ad fill the width
     * while the height stays 250.
     */
    override fun createAdSize(context: Context, width: Int): AdSize {
        return AdSize(
            AdSize.FULL_WIDTH,
            250
        )
    }

    override fun getRuleName(): String {
        return ruleName
    }

    override fun buildTopAd(
        context: Context,
        adView: View,
        source: Int
    ): Pair<String?, View?> {
        return buildAd(context, adView, source, 4322)
    }

    override fun buildBottomAd(
        context: Context,
        adView: View,
        source: Int
    ): Pair<String?, View?> {
        return buildAd(context, adView, source, 4323)
    }

    override fun buildMiddleAd(
        context: Context,
        adView: View,
        source: Int
    ): Pair<String?, View?> {
        return buildAd(context, adView, source, 4321)
    }
}
