// Stand-in for the Google Mobile Ads SDK native-ad classes: only the called members. No NativeAd
// is ever produced (loads end in no fill); the views are plain frames.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.VideoOptions

abstract class NativeAd {
    abstract val headline: String?
    abstract val body: String?
    abstract val callToAction: String?
    abstract val advertiser: String?
    abstract val starRating: Double?
    abstract val icon: Image?
    abstract val mediaContent: MediaContent?
    abstract fun destroy()

    abstract class Image {
        abstract val drawable: Drawable?
    }

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}

class NativeAdOptions private constructor() {
    class Builder {
        /**
         * Each setter ignores its argument, so the built options carry no AdChoices placement,
         * aspect ratio or video options.
         */
        fun setAdChoicesPlacement(placement: Int) = this
        fun setMediaAspectRatio(ratio: Int) = this
        fun setVideoOptions(options: VideoOptions) = this
        fun build() = NativeAdOptions()
    }

    companion object {
        const val ADCHOICES_TOP_LEFT = 0
        const val ADCHOICES_TOP_RIGHT = 1
        const val ADCHOICES_BOTTOM_RIGHT = 2
        const val ADCHOICES_BOTTOM_LEFT = 3
        const val NATIVE_MEDIA_ASPECT_RATIO_UNKNOWN = 0
        const val NATIVE_MEDIA_ASPECT_RATIO_ANY = 1
        const val NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE = 2
        const val NATIVE_MEDIA_ASPECT_RATIO_PORTRAIT = 3
        const val NATIVE_MEDIA_ASPECT_RATIO_SQUARE = 4
    }
}

class MediaView(context: Context) : FrameLayout(context) {
    fun setImageScaleType(scaleType: ImageView.ScaleType) {}
    /**
     * Empty, so nothing is shown, where the SDK's MediaView renders the ad's media.
     */
    fun setMediaContent(mediaContent: MediaContent) {}
}

class NativeAdView(context: Context) : FrameLayout(context) {
    var mediaView: MediaView? = null
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var iconView: View? = null
    var advertiserView: View? = null
    var starRatingView: View? = null
    var boundAd: NativeAd? = null
        private set

    /**
     * Only stores the ad; the SDK also registers the asset views for clicks and impressions.
     */
    fun setNativeAd(ad: NativeAd) {
        boundAd = ad
    }
}
