/*
 * Supplies the first medium variant of the native ad rule. Three fixed type codes resolve its ad
 * unit ids through getAdUnitId, and every ad uses the medium type 1 layout.
 */
package app.promotion.nativeads

import android.content.Context
import com.fenvaro.promotion.ads.admob.R

/**
 * 中等类型的1原生广告规则
 * 负责制定Medium1类型广告的加载和显示规则。
 */
class Medium1NativeAdsRule : BaseNativeAdsRule() {

    /**
     * Key under which NativeAdsRuleRegistry stores this rule; it must differ from the other rules'
     * keys.
     */
    fun getRuleType() = 301

    override fun getCommonAdUnitId(context: Context, typeLow: Int) =
        getAdUnitId(context, typeLow, 6319)

    override fun getHighAdUnitId(context: Context, typeLow: Int) =
        getAdUnitId(context, typeLow, 6320)

    override fun getLowAdUnitId(context: Context,typeLow: Int) =
        getAdUnitId(context, typeLow, 6318)

    override fun getLayoutResId(mediaAspectRatio: Float): Int {
        return R.layout.promotion_ads_layout_native_content_medium_type_1
    }

    override fun getLogTag() = TAG

    private val TAG = Medium1NativeAdsRule::class.java.simpleName
}
