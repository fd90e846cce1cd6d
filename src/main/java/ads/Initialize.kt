/*
 * Holds the application's banner and interstitial hooks in static fields so any screen can call
 * them without a reference. initialize must run before banners work, because banner calls return
 * without effect while no application is set. Each initialize call replaces the hooks and
 * application from the previous one.
 */
package ads

import android.app.Activity
import android.app.Application
import android.view.ViewGroup

/**
 * The ad hooks the application registers at start through initialize; the rest of the app loads
 * and destroys banners and shows interstitials through them.
 */
class AdsBuilder {
    private var loadBanner: ((Application, ViewGroup) -> Unit)? = null
    private var destroyBanner: ((Application, ViewGroup) -> Unit)? = null
    private var showInterstitial: ((Activity, () -> Unit) -> Unit)? = null

    fun onLoadBanner(block: (Application, ViewGroup) -> Unit) {
        loadBanner = block
    }

    fun onDestroyBanner(block: (Application, ViewGroup) -> Unit) {
        destroyBanner = block
    }

    fun onShowInterstitial(block: (Activity, () -> Unit) -> Unit) {
        showInterstitial = block
    }

    companion object {
        /**
         * Static and shared by the whole process; only install sets it.
         */
        internal var hooks: AdsBuilder? = null
        private var application: Application? = null

        @JvmStatic
        fun loadBanner(viewGroup: ViewGroup) {
            // Before initialize has run, banner requests are dropped silently.
            val app = application ?: return
            hooks?.loadBanner?.invoke(app, viewGroup)
        }

        @JvmStatic
        fun destroyBanner(viewGroup: ViewGroup) {
            val app = application ?: return
            hooks?.destroyBanner?.invoke(app, viewGroup)
        }

        /** Runs listener after the interstitial, or at once when no hook is registered. */
        @JvmStatic
        fun showInterstitial(activity: Activity, listener: () -> Unit) {
            // If no hook is set, invoke yields null and the listener runs here; otherwise the hook
            // must call the listener itself.
            hooks?.showInterstitial?.invoke(activity, listener) ?: listener()
        }

        internal fun install(app: Application, builder: AdsBuilder) {
            application = app
            hooks = builder
        }
    }
}

/**
 * Runs the configuration block on a fresh builder, then installs it as the process-wide hooks.
 */
fun initialize(application: Application, init: AdsBuilder.() -> Unit) {
    AdsBuilder.install(application, AdsBuilder().apply(init))
}
