/*
 * Interstitial rule with id 100 whose common, low-quality and high-quality ad keys each come from
 * resolveAdUnitId with its own fixed id. All three return an empty string when the context's
 * application is not an Application.
 */
package app.ads.interstitial

import android.content.Context

/**
 * Common interstitial ads rule.
 */
class CommonInterstitialAdsRule : BaseInterstitialAdsRule() {

    private val ruleName = CommonInterstitialAdsRule::class.java.simpleName

    fun getRuleId() = 100

    override fun getTag(): String = ruleName

    override fun getCommonAdsKey(context: Context, index: Int): String {
        return resolveAdUnitId(context, index, 5319)
    }

    override fun getLowQualityAdsKey(context: Context, index: Int): String {
        return resolveAdUnitId(context, index, 5320)
    }

    override fun getHighQualityAdsKey(context: Context, index: Int): String {
        return resolveAdUnitId(context, index, 5318)
    }
}
