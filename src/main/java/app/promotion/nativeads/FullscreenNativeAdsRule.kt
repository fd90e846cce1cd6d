/*
 * Configures the full-screen variant of the base native ad rule. All three ad unit lookups resolve
 * the same type code, and the ad view fills its parent in both directions. Because media of any
 * aspect ratio is requested, the layout is picked per ad from the loaded media's shape.
 */
package app.promotion.nativeads

import android.content.Context
import android.view.ViewGroup
import com.fenvaro.promotion.ads.admob.R
import com.google.android.gms.ads.nativead.NativeAdOptions

/**
 * FullScreen 类型的原生广告规则
 * 负责制定 FullScreen 类型广告的加载和显示规则
 */
class FullscreenNativeAdsRule : BaseNativeAdsRule() {

    fun getRuleType() = 306

    /**
     * 获取通用广告单元ID
     */
    override fun getCommonAdUnitId(context: Context, typeLow: Int) =
        getAdUnitId(context, typeLow, 6327)

    /**
     * 获取高质量广告单元ID
     */
    override fun getHighAdUnitId(context: Context, typeLow: Int) =
        getAdUnitId(context, typeLow, 6327)

    /**
     * 获取低质量广告单元ID
     */
    override fun getLowAdUnitId(context: Context, typeLow: Int) =
        getAdUnitId(context, typeLow, 6327)

    /**
     * 获取广告类型的布局资源ID
     */
    override fun getLayoutResId(mediaAspectRatio: Float): Int {
        // Wide or square media (ratio ≥ 1) and a ratio of 0 use type_1, and taller media use
        // type_2. For example, 16:9 gives about 1.78 and type_1, while 9:16 gives about 0.56 and
        // type_2.
        return if (mediaAspectRatio >= 1 || mediaAspectRatio == 0f) {
            R.layout.promotion_ads_layout_native_content_fullscreen_type_1
        } else {
            R.layout.promotion_ads_layout_native_content_fullscreen_type_2
        }
    }

    /**
     * 获取媒体宽高比的设置值
     */
    override fun getMediaAspectRatio(): Int {
        return NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_ANY
    }


    override fun getLogTag() = TAG

    /**
     * 创建Layout参数
     *
     * @return 返回MATCH_PARENT宽度和MATCH_PARENT高度的Layout参数对象
     */
    override fun createLayoutParams(): ViewGroup.LayoutParams {
        return ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    private val TAG = FullscreenNativeAdsRule::class.java.simpleName

}
