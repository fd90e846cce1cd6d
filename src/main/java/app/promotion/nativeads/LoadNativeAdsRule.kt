/*
 * Loads a batch of native ads in one AdLoader request and hands each ad to the callback wrapped in
 * NativeAdWrapper. It never shows or releases anything, since releaseAd and loadAd do nothing, so
 * the caller owns every returned ad. A counter array shared by the listener tracks how many ads
 * arrived. failedBlock receives the shortfall when a load error occurs, or once the loader stops
 * loading with fewer ads than requested.
 */
package app.promotion.nativeads

import android.app.Application
import android.content.Context
import android.view.ViewGroup
import callback.NativeAdLoadCallback
import com.fenvaro.promotion.ads.rule.AbsNativeAdsRule
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAdOptions
import ads.wrapper.NativeAdWrapper

/**
 * 批量加载原生广告的规则
 * 只负责加载广告并通过回调返回，不负责展示和释放。
 */
class LoadNativeAdsRule : AbsNativeAdsRule() {

    fun getRuleType() = 305

    override fun requestNativeAd(
        context: Context, adContainerView: ViewGroup?,
        adUnitId: String, count: Int, scenario: String,
        adChoicesPlacement: Int, closeIconRes: Int,
        adLoadCallback: NativeAdLoadCallback?,
        failedBlock: (String, Int) -> Unit
    ) {
        // A count of zero or less starts no request and reports nothing to failedBlock.
        if(count<=0)return
        // [0] 已加载成功的数量，[1] 未加载成功的数量
        val dataIndex = arrayOf(0, 0)
        // 设置视频选项，启动时静音
        val videoOptions = VideoOptions.Builder()
            .setStartMuted(true)
            .build()
        // 设置原生广告选项
        val options = NativeAdOptions.Builder()
            .setAdChoicesPlacement(adChoicesPlacement)
            .setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE)
            .setVideoOptions(videoOptions)
            .build()
        adLoader = AdLoader.Builder(context, adUnitId)
            .withNativeAdOptions(options)
            .withAdListener(object : AdListener() {
                // The shortfall is the requested count minus the ads already received. For
                // example, 3 requested, 1 received and then an error gives failedBlock(error, 2).
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    super.onAdFailedToLoad(loadAdError)
                    // 计算未加载成功的广告数量
                    dataIndex[1] = count - dataIndex[0]
                    failedBlock( loadAdError.toString(), dataIndex[1])
                }

                override fun onAdLoaded() {
                    super.onAdLoaded()
                    dataIndex[0] = dataIndex[0] + 1
                    // Checked on every arrival. Once the stored loader is no longer loading, any
                    // shortfall is reported with an empty message; for example, 3 requested and 2
                    // received gives failedBlock("", 1).
                    if (adLoader?.isLoading != true) {
                        val adRemainingNum = count -dataIndex[0]
                        if(adRemainingNum>0) failedBlock("",adRemainingNum)
                    }
                }
            })
            .forNativeAd { ad ->
                adLoadCallback?.onResult(NativeAdWrapper(ad))
            }.build()

        val request = AdRequest.Builder().build()
        // Requests count ads in a single batch from the loader just stored in the field, which the
        // listener above also reads.
        adLoader!!.loadAds(request, count)

    }

    override fun releaseAd(viewGroup: ViewGroup) {
    }

    override fun loadAd(
        context: Context,
        typeLow: Int,
        viewGroup: ViewGroup,
        scenario: String,
        adChoicesPlacement: Int,
        closeIconRes: Int,
        adLoadCallback: NativeAdLoadCallback?
    ) {
    }

    override fun getCommonAdUnitId(context: Context, typeLow: Int) =
        getAdUnitId(context, typeLow, 6319)

    override fun getHighAdUnitId(context: Context, typeLow: Int) =
        getAdUnitId(context,typeLow, 6320)

    override fun getLowAdUnitId(context: Context,typeLow: Int) =
        getAdUnitId(context, typeLow, 6318)

    /**
     * 获取特定类型的广告单元ID
     */
    private fun getAdUnitId(context: Context, typeLow: Int, dynamicAdType: Int): String {
        // Stays empty unless the application context is an Application, in which case getAdsKey
        // supplies the key.
        var adUnitId = ""
        if (context.applicationContext is Application) {
            adUnitId = getAdsKey(
                context.applicationContext as Application,
                typeLow,
                dynamicAdType
            )
        }
        return adUnitId
    }

    override fun getLogTag() = TAG

    /**
     * Replaced on each requestNativeAd call. The listener reads isLoading from whatever loader is
     * stored here when its callback runs.
     */
    private var adLoader: AdLoader? = null

    private val TAG = LoadNativeAdsRule::class.java.simpleName

}
