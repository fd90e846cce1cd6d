/*
 * Supplies the banner variant of the native ad rule. Each of its three ad unit lookups passes its
 * own fixed type code to the shared getAdUnitId, and every ad uses the banner layout whatever the
 * shape of its media.
 */
package app.promotion.nativeads

import android.content.Context
import com.fenvaro.promotion.ads.admob.R

/**
 * Banner 类型的原生广告规则
 * 负责制定 Banner 类型广告的加载和显示规则
 */
class BannerNativeAdsRule : BaseNativeAdsRule() {

    /**
     * Key under which NativeAdsRuleRegistry stores this rule; it must differ from the other rules'
     * keys.
     */
    fun getRuleType() = 304

    /**
     * 获取通用广告单元ID
     */
    override fun getCommonAdUnitId(context: Context, typeLow: Int) =
        getAdUnitId(context, typeLow, 6325)

    /**
     * 获取高质量广告单元ID
     */
    override fun getHighAdUnitId(context: Context, typeLow: Int) =
        getAdUnitId(context, typeLow, 6326)

    /**
     * 获取低质量广告单元ID
     */
    override fun getLowAdUnitId(context: Context, typeLow: Int) =
        getAdUnitId(context, typeLow, 6324)

    /**
     * 获取广告类型的布局资源ID
     */
    override fun getLayoutResId(mediaAspectRatio: Float): Int {
        return R.layout.promotion_ads_layout_native_content_banner_type
    }

    override fun getLogTag() = TAG

    private val TAG = BannerNativeAdsRule::class.java.simpleName

}
