// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which no registry here serves:
// only the members the app calls. No ad is ever shown: every load reports "No fill." on the main looper.
package com.google.android.gms.ads

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

object MobileAds {
    /**
     * Empty, so nothing is initialized; the SDK starts its initialization here.
     */
    @JvmStatic
    fun initialize(context: Context) {
    }

    /**
     * Empty, so no audio state changes, where the SDK mutes its video ads.
     */
    @JvmStatic
    fun setAppMuted(muted: Boolean) {
    }
}

class AdRequest private constructor(val networkExtras: Map<Class<*>, Bundle>) {
    class Builder {
        private val extras = mutableMapOf<Class<*>, Bundle>()

        fun addNetworkExtrasBundle(adapterClass: Class<*>, networkExtras: Bundle): Builder {
            extras[adapterClass] = networkExtras
            return this
        }

        fun build() = AdRequest(extras)
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        const val FULL_WIDTH = -1
        const val AUTO_HEIGHT = -2
        @JvmField val BANNER = AdSize(320, 50)
        @JvmField val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}

class LoadAdError(val code: Int, val message: String, val domain: String, val cause: Any?, val responseInfo: Any?) {
    override fun toString() = "{ \"Code\": $code, \"Message\": \"$message\", \"Domain\": \"$domain\" }"

    companion object {
        /** What the stand-in answers to every request. */
        @JvmStatic
        fun noFill() = LoadAdError(3, "No fill.", "com.google.android.gms.ads", null, null)

        /** Reports no fill on the main looper, as the SDK reports its results there. */
        @JvmStatic
        fun postNoFill(block: (LoadAdError) -> Unit) {
            Handler(Looper.getMainLooper()).post { block(noFill()) }
        }
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
    open fun onAdClicked() {}
    open fun onAdOpened() {}
    open fun onAdClosed() {}
    open fun onAdImpression() {}
}

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdShowedFullScreenContent() {}
}

class VideoOptions private constructor(val startMuted: Boolean) {
    class Builder {
        private var startMuted = true
        fun setStartMuted(muted: Boolean): Builder { startMuted = muted; return this }
        fun build() = VideoOptions(startMuted)
    }
}

abstract class MediaContent {
    abstract val aspectRatio: Float
}

/** A plain frame: a banner load ends in no fill and the view stays empty. */
class AdView(context: Context) : FrameLayout(context) {
    var adSize: AdSize? = null
    var adUnitId: String = ""
    var adListener: AdListener? = null

    /**
     * No check is made here, whereas the SDK throws IllegalStateException if the ad size or ad
     * unit ID is unset when loadAd is called.
     */
    fun loadAd(request: AdRequest) {
        LoadAdError.postNoFill { adListener?.onAdFailedToLoad(it) }
    }

    fun pause() {}
    fun resume() {}
    fun destroy() {
        adListener = null
    }
}

class AdLoader private constructor(private val listener: AdListener?) {
    /** Never true: each load has already been answered with no fill. */
    val isLoading: Boolean get() = false

    fun loadAd(request: AdRequest) {
        LoadAdError.postNoFill { listener?.onAdFailedToLoad(it) }
    }

    /**
     * Reports a single no fill whatever count is, where the SDK loads up to count native ads.
     */
    fun loadAds(request: AdRequest, count: Int) = loadAd(request)

    class Builder(context: Context, adUnitId: String) {
        private var listener: AdListener? = null
        fun withNativeAdOptions(options: com.google.android.gms.ads.nativead.NativeAdOptions) = this
        fun withAdListener(listener: AdListener): Builder { this.listener = listener; return this }
        // The listener is dropped, so it is never called.
        fun forNativeAd(listener: com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener) = this
        fun build() = AdLoader(listener)
    }
}
