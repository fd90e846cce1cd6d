/*
 * Adapts a NativeAd to AdWrapper: getAd returns the same ad object, and destroy releases it
 * through NativeAd.destroy.
 */
package ads.wrapper

import ads.base.AdWrapper
import com.google.android.gms.ads.nativead.NativeAd

class NativeAdWrapper(private val nativeAd: NativeAd) : AdWrapper() {

    override fun getAd(): Any = nativeAd

    override fun destroy() {
        nativeAd.destroy()
    }
}
