/*
 * Interstitial rule with id 103 whose three ad keys, common, low-quality and high-quality, each
 * come from resolveAdUnitId with a distinct fixed id. Each key is empty when the application
 * context is not an Application.
 */
package app.ads.interstitial

import android.content.Context

/**
 * Rewarded interstitial ads rule.
 */
class RewardedInterstitialAdsRule : BaseInterstitialAdsRule() {

    private val ruleName = RewardedInterstitialAdsRule::class.java.simpleName

    fun getRuleId() = 103

    override fun getTag(): String = ruleName

    override fun getCommonAdsKey(context: Context, index: Int): String {
        return resolveAdUnitId(context, index, 5325)
    }

    override fun getLowQualityAdsKey(context: Context, index: Int): String {
        return resolveAdUnitId(context, index, 5326)
    }

    override fun getHighQualityAdsKey(context: Context, index: Int): String {
        return resolveAdUnitId(context, index, 5324)
    }
}
