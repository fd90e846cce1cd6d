/*
 * Defines a banner rule that always requests the standard medium rectangle size. It builds top,
 * middle and bottom ads through the inherited buildAd.
 */
package app.ads.rule

import android.content.Context
import android.view.View
import com.google.android.gms.ads.AdSize

/**
 * 中等大小横幅广告请求规则：
 */
class MediumRectangleBannerAdsRule : BaseBannerAdRule() {

    private val ruleName: String = MediumRectangleBannerAdsRule::class.java.simpleName

    /**
     * Context and width are unused, so the size does not adapt to the screen.
     */
    override fun createAdSize(context: Context, width: Int): AdSize {
        return AdSize.MEDIUM_RECTANGLE
    }

    override fun getRuleName(): String {
        return ruleName
    }

    override fun buildTopAd(
        context: Context,
        adView: View,
        source: Int
    ): Pair<String?, View?> {
        // The three slot constants match those of LargeBannerAdsRule, so the two rules differ only
        // in ad size and rule name.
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
