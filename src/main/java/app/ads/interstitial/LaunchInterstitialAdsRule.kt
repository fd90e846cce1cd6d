/*
 * Interstitial rule for launch ads, with id 102, whose common, low-quality and high-quality keys
 * each come from resolveAdUnitId with a distinct fixed id. Each key is an empty string when the
 * application context is not an Application.
 */
package app.ads.interstitial

import android.content.Context

/**
 * Interstitial ads rule for the launch ads.
 */
class LaunchInterstitialAdsRule : BaseInterstitialAdsRule() {

    private val ruleName = LaunchInterstitialAdsRule::class.java.simpleName

    fun getRuleId() = 102

    override fun getTag(): String = ruleName

    override fun getCommonAdsKey(context: Context, index: Int): String {
        return resolveAdUnitId(context, index, 5322)
    }

    override fun getLowQualityAdsKey(context: Context, index: Int): String {
        return resolveAdUnitId(context, index, 5323)
    }

    override fun getHighQualityAdsKey(context: Context, index: Int): String {
        return resolveAdUnitId(context, index, 5321)
    }
}
