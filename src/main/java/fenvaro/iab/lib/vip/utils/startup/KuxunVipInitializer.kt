/*
 * Sets up the VIP library at app startup through androidx.startup by creating the KuxunVipState
 * and KuxunVipApi singletons. When the context is an Application, it also registers activity
 * callbacks that share a top-level count of live activities. The first activity creation waits for
 * API initialization and then starts the worker, and destroying the last activity releases the
 * API.
 */
package fenvaro.iab.lib.vip.utils.startup

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.startup.Initializer
import fenvaro.iab.lib.vip.KuxunVipApi
import fenvaro.iab.lib.vip.KuxunVipState
import fenvaro.iab.lib.vip.utils.worker.KuxunVipWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class KuxunVipInitializer : Initializer<Unit> {

    override fun create(context: Context) {
        initialize(context)
    }

    fun initialize(context: Context) {
        KuxunVipState.setInstance(KuxunVipState(context))
        KuxunVipApi.setInstance(KuxunVipApi(context))
        // Only an Application context can register the callbacks; any other context skips them, so
        // the worker is never started and the API is never released from here.
        context.let { it as? Application }?.apply {
            registerActivityLifecycleCallbacks(lifecycleCallbacks)
        } ?: return
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return emptyList()
    }

}

/**
 * Number of activities created but not yet destroyed, shared by the lifecycle callbacks below.
 */
private var activityCount = 0

private val scope = MainScope()

private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Only the 0-to-1 step launches startup; if the count falls to 0 and rises again, release
        // runs first and the worker is started again after awaitInit.
        if (activityCount == 0) {
            scope.launch(Dispatchers.Main) {
                KuxunVipApi.instance().awaitInit()
                KuxunVipWorker.start(activity)
            }
        }
        activityCount++
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Reaching 0 releases the API; a later first activity re-runs the startup path.
        activityCount--
        if (activityCount == 0) {
            KuxunVipApi.instance().release()
        }
    }
}
