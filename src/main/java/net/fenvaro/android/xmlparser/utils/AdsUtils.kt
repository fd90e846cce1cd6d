/*
 * Ties a banner's teardown to a lifecycle: on onDestroy, the observer asks AdsHelper to destroy
 * the banner held in the given layout.
 */
package net.fenvaro.android.xmlparser.utils

import android.view.ViewGroup
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.fenvaro.promotion.ads.helper.AdsHelper
import net.fenvaro.android.xmlparser.application.AbstractApplication

object AdsUtils {
    /** Destroys the banner in adLayout when the lifecycle ends. */
    @JvmStatic
    fun bindToLifecycle(lifecycle: Lifecycle, adLayout: ViewGroup) {
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                // If AbstractApplication holds no application, the banner is left as it is.
                AbstractApplication.getApplication()?.let { AdsHelper.getInstance(it).destroyBannerAd(adLayout) }
            }
        })
    }
}
