/*
 * Forwards banner loading, banner teardown and interstitial display to AdsBuilder, passing on the
 * container or the activity. The next callback is handed over as is, and AdsBuilder decides when
 * it runs.
 */
package extension

import ads.AdsBuilder
import android.app.Activity
import android.app.Application
import android.view.ViewGroup

/** The cast screens' ads, through the hooks the app registered; without hooks no ad and go on. */
object AdUtils {
    fun loadBannerAd(application: Application, container: ViewGroup) {
        AdsBuilder.loadBanner(container)
    }

    fun destroyBannerAd(application: Application, container: ViewGroup) {
        AdsBuilder.destroyBanner(container)
    }

    fun showInterstitialAd(activity: Activity, next: () -> Unit) {
        AdsBuilder.showInterstitial(activity, next)
    }
}
