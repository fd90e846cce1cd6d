/*
 * Adapts an AdView to AdWrapper: getAd returns the view and destroy forwards to it.
 */
package ads.wrapper

import ads.base.AdWrapper
import com.google.android.gms.ads.AdView

class AdViewWrapper(private val adView: AdView) : AdWrapper() {
    override fun getAd(): Any = adView
    override fun destroy() {
        adView.destroy()
    }
}
