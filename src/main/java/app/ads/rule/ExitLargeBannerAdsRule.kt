/*
 * Defines a banner rule that always requests a fixed 300 by 250 ad size. It builds top, middle and
 * bottom ads through the inherited buildAd, giving each slot its own integer constant along with
 * the caller's context, view and source.
 */
package app.ads.rule

import android.content.Context
import android.view.View
import com.google.android.gms.ads.AdSize

/**
 * 退出页大横幅广告请求规则
 */
class ExitLargeBannerAdsRule : BaseBannerAdRule() {

    private val ruleName: String = ExitLargeBannerAdsRule::class.java.simpleName

    /**
     * Context and width are ignored, so the size is the same on every screen.
     */
    override fun createAdSize(context: Context, width: Int): AdSize {
        return AdSize(300,250)
    }

    override fun getRuleName(): String {
        return ruleName
    }

    override fun buildTopAd(
        context: Context,
        adView: View,
        source: Int
    ): Pair<String?, View?> {
        return buildAd(context, adView, source, 4325)
    }

    override fun buildBottomAd(
        context: Context,
        adView: View,
        source: Int
    ): Pair<String?, View?> {
        return buildAd(context, adView, source, 4326)
    }

    override fun buildMiddleAd(
        context: Context,
        adView: View,
        source: Int
    ): Pair<String?, View?> {
        return buildAd(context, adView, source, 4324)
    }
}
