package extension

import ads.AdHooks
import android.app.Activity
import android.app.Application
import android.view.ViewGroup

/** The cast screens' ads, through the hooks the app registered; without hooks no ad and go on. */
object AdUtils {
    fun loadBannerAd(application: Application, container: ViewGroup) {
        AdHooks.current?.loadBanner?.invoke(application, container)
    }

    fun destroyBannerAd(application: Application, container: ViewGroup) {
        AdHooks.current?.destroyBanner?.invoke(application, container)
    }

    fun showInterstitialAd(activity: Activity, next: () -> Unit) {
        val show = AdHooks.current?.showInterstitial
        if (show == null) next() else show(activity, next)
    }
}
