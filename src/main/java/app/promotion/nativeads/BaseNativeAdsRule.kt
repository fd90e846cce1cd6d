/*
 * Implements the shared load-and-show path for native ads bound to a container view. loadAd checks
 * isAdsAllowed, records the container as waiting in getShownGroups and starts loading.
 * requestNativeAd's per-ad callback then decides whether the container still wants the ad.
 * Accepted ads are wrapped, stored in getAdViewMap under their container, inflated into a layout
 * the subclass chooses, filled with the ad's assets and attached. releaseAd clears both records.
 * Subclasses supply ad unit ids and layouts, and may override the media aspect ratio and the
 * layout params.
 */
package app.promotion.nativeads

import android.app.Application
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import callback.NativeAdLoadCallback
import com.fenvaro.promotion.ads.admob.R
import com.fenvaro.promotion.ads.rule.AbsNativeAdsRule
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import ads.base.AdWrapper as AdHolder
import ads.wrapper.NativeAdWrapper

/**
 * 原生广告的基类规则，实现了原生广告的加载、绑定和释放等功能
 */
abstract class BaseNativeAdsRule : AbsNativeAdsRule() {

    /**
     * Loads a single ad with loadAd. The count argument only travels through CallbackAdListener
     * and comes back to failedBlock when loading fails.
     */
    override fun requestNativeAd(
        context: Context, adContainerView: ViewGroup?,
        adUnitId: String, count: Int, scenario: String,
        adChoicesPlacement: Int, closeIconRes: Int,
        adLoadCallback: NativeAdLoadCallback?,
        failedBlock: (String, Int) -> Unit
    ) {
        // 设置视频选项
        val videoOptions = VideoOptions.Builder()
            .build()
        // 设置原生广告选项
        val options = NativeAdOptions.Builder()
            .setAdChoicesPlacement(adChoicesPlacement)
            .setMediaAspectRatio(getMediaAspectRatio())
            .setVideoOptions(videoOptions)
            .build()

        val builder = AdLoader.Builder(context, adUnitId)
            .withNativeAdOptions(options)
            .withAdListener(
                CallbackAdListener(
                    adLoadCallback,
                    failedBlock,
                    count
                )
            ).forNativeAd { ad ->
                adContainerView?.let { container ->
                    // 检查容器中是否已经绑定了广告
                    if (getAdViewMap().containsKey(container)) {
                        // The container already holds an ad, so this is a refresh: the new wrapper
                        // replaces the old map entry and the container leaves the waiting set.
                        val oldNativeItem = getAdViewMap().get(container)
                        getShownGroups().remove(container)
                        val nativeItem = NativeAdWrapper(ad)
                        getAdViewMap()[container] = nativeItem
                        // 刷新前清理老广告
                        if (oldNativeItem != null && oldNativeItem.getAd() != ad) {
                            // The old ad is destroyed only after its map entry is replaced and
                            // only if it is a different object, so a second delivery of the same
                            // ad is not destroyed while still bound.
                            oldNativeItem.destroy()
                        }
                        bindNativeAd(container, ad, nativeItem, closeIconRes, adLoadCallback)
                    } else {
                        // 没有需要绑定的广告，释放当前广告
                        if (!getShownGroups().contains(container)) {
                            // There is no stored ad and no pending request for this container, for
                            // example because releaseAd ran after loading started, so the ad is
                            // destroyed instead of shown.
                            ad.destroy()
                        } else {
                            // 绑定广告
                            getShownGroups().remove(container)
                            // This is the first ad for a container that loadAd marked as waiting.
                            // The container stops waiting and the ad becomes its stored ad.
                            val nativeItem = NativeAdWrapper(ad)
                            getAdViewMap()[container] = nativeItem
                            bindNativeAd(container, ad, nativeItem, closeIconRes, adLoadCallback)
                        }
                    }
                }
            }.build()

        val request = AdRequest.Builder().build()
        builder.loadAd(request)
    }

    /**
     * Picks the layout from the ad's real media aspect ratio, which defaults to 1.0 when there is
     * no media content, then inflates, fills and attaches the view.
     */
    private fun bindNativeAd(
        viewGroup: ViewGroup,
        nativeAd: NativeAd,
        nativeItem: AdHolder,
        closeIconRes: Int,
        adLoadCallback: NativeAdLoadCallback?
    ) {
        var mediaAspectRatio = 1.0f
        nativeAd.mediaContent?.aspectRatio?.let { mediaAspectRatio = it }

        val nativeAdView = inflateNativeAdView(
            viewGroup.context,
            closeIconRes,
            mediaAspectRatio,
            adLoadCallback
        )
        populateNativeAdView(nativeAd, nativeAdView)
        // 把广告添加到容器当中
        adLoadCallback?.let {
            // With a callback, the container's children are replaced only when
            // shouldClearContainer is true; otherwise the filled view is not attached here, but
            // onResult still receives the wrapper. Without a callback, the new view always
            // replaces whatever the container held.
            if (it.shouldClearContainer()) {
                viewGroup.removeAllViews()
                viewGroup.addView(nativeAdView)
            }
            it.onResult(nativeItem)
        } ?: run {
            viewGroup.removeAllViews()
            viewGroup.addView(nativeAdView)
        }
    }

    /**
     * 加载原生广告视图
     */
    protected fun inflateNativeAdView(
        context: Context,
        closeIconRes: Int,
        mediaAspectRatio: Float,
        adLoadCallback: NativeAdLoadCallback?
    ): NativeAdView {
        // Width and height come from createLayoutParams, so subclasses control how the ad view
        // fills its parent.
        val nativeAdView =
            NativeAdView(context).apply {
                setBackgroundColor(ContextCompat.getColor(context, R.color.promotion_native_ads_bg_color))
                layoutParams = createLayoutParams()
            }
        val inflater = LayoutInflater.from(context)
        // The layout is inflated with the ad view as parent but not attached, so its root gets the
        // parent's layout params; it is then added explicitly.
        nativeAdView.addView(
            inflater.inflate(
                getLayoutResId(mediaAspectRatio),
                nativeAdView,
                false
            )
        )
        val adsCloseImageView = nativeAdView.findViewById<ImageView>(R.id.ads_close_image_view)
        // A closeIconRes of 0 hides the close button. Any other value shows the button with that
        // image, and a tap calls onClose on the callback.
        if (closeIconRes != 0) {
            adsCloseImageView?.visibility = View.VISIBLE
            adsCloseImageView?.setImageResource(closeIconRes)
            adsCloseImageView?.setOnClickListener {
                adLoadCallback?.onClose()
            }
        } else {
            adsCloseImageView?.visibility = View.GONE
        }
        return nativeAdView
    }

    /**
     * 获取广告单元ID
     * 通过 Application 获取广告单元ID，上下文不是 Application 时返回空字符串
     */
    protected fun getAdUnitId(
        context: Context, typeLow: Int,
        dynamicAdType: Int
    ): String {
        // Stays empty when the application context is not an Application; otherwise getAdsKey
        // resolves the key from typeLow and dynamicAdType.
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

    /**
     * 填充原生广告视图
     */
    protected open fun populateNativeAdView(
        nativeAd: NativeAd,
        nativeAdView: NativeAdView
    ) {
        // 获取广告视图容器和媒体视图
        val mediaViewLayout = nativeAdView.findViewById<FrameLayout>(R.id.ads_media_view_layout)
        // A fresh MediaView replaces anything in the media frame on every bind, filling it in both
        // directions, and is then registered on the ad view.
        mediaViewLayout?.let {
            val mediaView = MediaView(nativeAdView.context)
            it.removeAllViews()
            it.addView(mediaView, ViewGroup.LayoutParams(-1, -1))
            nativeAdView.mediaView = mediaView
        }
        // 设置广告视图的标题、正文、按钮等
        nativeAdView.run {
            // Asset views are looked up by fixed ids. An id missing from the subclass layout
            // leaves that view null, and its block below is skipped.
            headlineView = nativeAdView.findViewById<TextView>(R.id.ads_headline_text_view)
            bodyView = nativeAdView.findViewById<TextView>(R.id.ads_body_text_view)
            callToActionView = nativeAdView.findViewById<View>(R.id.ads_call_to_action_button)
            iconView = nativeAdView.findViewById<ImageView>(R.id.ads_app_icon_image_view)
            advertiserView = nativeAdView.findViewById<TextView>(R.id.ads_advertiser_text_view)
        }
        // 填充广告视图的内容
        nativeAdView.headlineView?.let { headlineView ->
            nativeAd.headline?.let {
                headlineView.visibility = View.VISIBLE
                (headlineView as TextView).text = nativeAd.headline
            } ?: run {
                // Missing assets are hidden. Headline, body, icon and rating use GONE and free
                // their space, while media, call to action and advertiser use INVISIBLE and keep
                // it.
                headlineView.visibility = View.GONE
            }
        }

        nativeAdView.mediaView?.let { mediaView ->
            nativeAd.mediaContent?.let { mediaContent ->
                mediaViewLayout?.visibility = View.VISIBLE
                mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP)
                mediaView.setMediaContent(mediaContent)
            } ?: run {
                mediaViewLayout?.visibility = View.INVISIBLE
            }
        }

        nativeAdView.bodyView?.let { bodyView ->
            nativeAd.body?.let {
                bodyView.visibility = View.VISIBLE
                (bodyView as TextView).text = nativeAd.body
            } ?: run {
                bodyView.visibility = View.GONE
            }
        }

        nativeAdView.callToActionView?.let { callToActionView ->
            nativeAd.callToAction?.let {
                callToActionView.visibility = View.VISIBLE
                (callToActionView as TextView).text = nativeAd.callToAction
            } ?: run {
                callToActionView.visibility = View.INVISIBLE
            }
        }

        nativeAdView.iconView?.let { iconView ->
            nativeAd.icon?.drawable?.let {
                nativeAd.icon?.let { icon ->
                    iconView.visibility = View.VISIBLE
                    (iconView as ImageView).setImageDrawable(it)
                }
            } ?: run {
                iconView.visibility = View.GONE
            }
        }

        nativeAdView.starRatingView?.let { starRatingView ->
            nativeAd.starRating?.let {
                starRatingView.visibility = View.VISIBLE
                (starRatingView as RatingBar).rating = nativeAd.starRating!!.toFloat()
            } ?: run {
                starRatingView.visibility = View.GONE
            }
        }

        nativeAdView.advertiserView?.let { advertiserView ->
            nativeAd.advertiser?.let {
                advertiserView.visibility = View.VISIBLE
                (advertiserView as TextView).text = nativeAd.advertiser
            } ?: run {
                advertiserView.visibility = View.INVISIBLE
            }
        }

        // Called last, after every asset view is registered and filled, because the SDK expects
        // asset views to be set before setNativeAd.
        nativeAdView.setNativeAd(nativeAd)
    }

    override fun releaseAd(viewGroup: ViewGroup) {
        // Removing the container from the waiting set means an ad that arrives for it later is
        // destroyed rather than shown.
        if (getShownGroups().contains(viewGroup)) {
            getShownGroups().remove(viewGroup)
        }
        val nativeAdItem = getAdViewMap().get(viewGroup)
        nativeAdItem?.let {
            it.destroy()
            viewGroup.removeAllViews()
            getAdViewMap().remove(viewGroup)
        }
    }

    override fun loadAd(
        context: Context, typeLow: Int,
        viewGroup: ViewGroup, scenario: String,
        adChoicesPlacement: Int, closeIconRes: Int,
        adLoadCallback: NativeAdLoadCallback?
    ) {
        var application: Application? = null
        if (context.applicationContext is Application) {
            application = context.applicationContext as Application
        }
        // If the application context is not an Application, the isAdsAllowed check is skipped. A
        // refusal reports onResult(null) and loads nothing.
        if (application != null && !isAdsAllowed(application)) {
            adLoadCallback?.onResult(null)
            return
        }
        // The container is marked as waiting before loading so that requestNativeAd's callback
        // binds the first ad instead of destroying it.
        getShownGroups().add(viewGroup)
        loadHighQualityAds(
            context,
            typeLow,
            viewGroup,
            1,
            scenario,
            closeIconRes,
            adChoicesPlacement,
            adLoadCallback
        )
    }

    /**
     * Reports failures to failedBlock with the error text and the count given to requestNativeAd,
     * and reports successful loads through onLoaded.
     */
    private class CallbackAdListener(
        private val adLoadCallback: NativeAdLoadCallback?,
        private val failedBlock: (String, Int) -> Unit,
        private val count: Int
    ) :
        AdListener() {
        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            super.onAdFailedToLoad(loadAdError)
            failedBlock(loadAdError.toString(), count)


        }

        override fun onAdLoaded() {
            super.onAdLoaded()
            adLoadCallback?.onLoaded()

        }
    }

    /**
     * Default is full width with the height of the content; FullscreenNativeAdsRule overrides this
     * to fill both directions.
     */
    protected open fun createLayoutParams(): ViewGroup.LayoutParams {
        return ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    protected open fun getMediaAspectRatio(): Int {
        return NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE
    }

    /**
     * Receives the loaded media's aspect ratio, or 1.0 when the ad has no media content.
     */
    protected abstract fun getLayoutResId(mediaAspectRatio: Float): Int
}
