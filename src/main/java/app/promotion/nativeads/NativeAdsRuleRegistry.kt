/*
 * Builds an AdManager that holds one instance of each native ad rule, stored in the inherited ads
 * map under that rule's getRuleType value. The constructor is private, so instances come only from
 * RuleRegistryProvider.initAd, which runs init before returning. craetePlacementId hands out a new
 * provider on each call, and each initAd call builds a fresh registry.
 */
package app.promotion.nativeads

import app.ads.AbstractNativeAdManager
import app.ads.AdManager

/**
 * 原生广告规则注册表
 * 负责按规则类型注册各种不同的原生广告规则
 */
class NativeAdsRuleRegistry private constructor() : AbstractNativeAdManager() {

    /**
     * Order matters only if two rules share a key, in which case the later rule replaces the
     * earlier one in the map.
     */
    fun init() {
        val medium1NativeAdsRule = Medium1NativeAdsRule()
        ads[medium1NativeAdsRule.getRuleType()] = medium1NativeAdsRule

        val medium2NativeAdsRule = Medium2NativeAdsRule()
        ads[medium2NativeAdsRule.getRuleType()] = medium2NativeAdsRule

        val detailsNativeAdsRule = DetailsNativeAdsRule()
        ads[detailsNativeAdsRule.getRuleType()] = detailsNativeAdsRule

        val largeNativeAdsRule = LargeNativeAdsRule()
        ads[largeNativeAdsRule.getRuleType()] = largeNativeAdsRule

        val bannerNativeAdsRule = BannerNativeAdsRule()
        ads[bannerNativeAdsRule.getRuleType()] = bannerNativeAdsRule

        val exitNativeAdsRule = ExitNativeAdsRule()
        ads[exitNativeAdsRule.getRuleType()] = exitNativeAdsRule

        val loadNativeAdsRule = LoadNativeAdsRule()
        ads[loadNativeAdsRule.getRuleType()] = loadNativeAdsRule

        val fullscreenNativeAdsRule = FullscreenNativeAdsRule()
        ads[fullscreenNativeAdsRule.getRuleType()] = fullscreenNativeAdsRule
    }

    companion object {
        /**
         * 创建规则注册表的提供者
         */
        fun craetePlacementId(): RuleRegistryProvider {
            return RuleRegistryProvider()
        }

    }

    class RuleRegistryProvider {
        fun initAd(): AdManager {
            val nativeAdsRuleRegistry =
                NativeAdsRuleRegistry()
            nativeAdsRuleRegistry.init()
            return nativeAdsRuleRegistry
        }
    }

}
