package ads

import android.app.Activity
import android.app.Application
import android.view.ViewGroup

/** The ad calls the app hands to the cast screens (banner in a container, interstitial then go on). */
class AdHooks {
    internal var loadBanner: ((Application, ViewGroup) -> Unit)? = null
    internal var destroyBanner: ((Application, ViewGroup) -> Unit)? = null
    internal var showInterstitial: ((Activity, () -> Unit) -> Unit)? = null

    fun onLoadBanner(hook: (Application, ViewGroup) -> Unit) {
        loadBanner = hook
    }

    fun onDestroyBanner(hook: (Application, ViewGroup) -> Unit) {
        destroyBanner = hook
    }

    /** The hook calls the listener once the ad is closed, or at once when none is shown. */
    fun onShowInterstitial(hook: (Activity, () -> Unit) -> Unit) {
        showInterstitial = hook
    }

    companion object {
        @Volatile
        internal var current: AdHooks? = null
    }
}

fun initialize(application: Application, hooks: AdHooks.() -> Unit) {
    AdHooks.current = AdHooks().apply(hooks)
}
