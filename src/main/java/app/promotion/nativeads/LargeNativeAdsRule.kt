/*
 * Supplies the large native ad layout and, for each quality level, a unit id from getAdUnitId with
 * that level's own type number.
 */
package app.promotion.nativeads

import android.content.Context
import com.fenvaro.promotion.ads.admob.R

/**
 * Large native ad rule: the medium ad units in the large layout.
 */
class LargeNativeAdsRule : BaseNativeAdsRule() {
    fun getRuleType() = 307

    override fun getCommonAdUnitId(context: Context, typeLow: Int) =
        getAdUnitId(context, typeLow, 6319)

    override fun getHighAdUnitId(context: Context, typeLow: Int) =
        getAdUnitId(context, typeLow, 6320)

    override fun getLowAdUnitId(context: Context, typeLow: Int) =
        getAdUnitId(context, typeLow, 6318)

    /**
     * The same layout is returned for any media aspect ratio.
     */
    override fun getLayoutResId(mediaAspectRatio: Float): Int {
        return R.layout.promotion_ads_layout_native_content_large_type
    }

    override fun getLogTag() = TAG

    /**
     * Resolves to "LargeNativeAdsRule" for log output.
     */
    private val TAG = LargeNativeAdsRule::class.java.simpleName
}
