/*
 * Builds an interstitial ad manager whose ads map holds three rule objects, keyed by rule ids 100,
 * 102 and 103. Callers chain Factory.create() and then RegistryProvider.create(), which fills the
 * map before returning the registry.
 */
package app.ads.interstitial

import app.ads.AbstractInterstitialAdManager
import app.ads.AdManager

/**
 * Interstitial ads registry for storing the ads rule.
 */
class AdsRuleRegistry private constructor() : AbstractInterstitialAdManager() {

    class RegistryProvider {

        fun create(): AdManager {
            val registry = AdsRuleRegistry()
            registry.registerRules()
            return registry
        }
    }

    /**
     * Each key comes from getRuleId(), so calling this again replaces the same three entries.
     */
    fun registerRules() {
        val common = CommonInterstitialAdsRule()
        ads[common.getRuleId()] = common

        val launch = LaunchInterstitialAdsRule()
        ads[launch.getRuleId()] = launch

        val rewarded = RewardedInterstitialAdsRule()
        ads[rewarded.getRuleId()] = rewarded
    }

    companion object Factory {

        /**
         * Creates a provider for the registry.
         */
        fun create() = RegistryProvider()
    }
}
