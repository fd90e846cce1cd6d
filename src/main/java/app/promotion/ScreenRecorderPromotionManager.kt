package app.promotion

import android.app.Activity
import android.content.Context
import android.widget.RelativeLayout
import events.AdEvent
import events.PromotionEvent

/**
 * Process-wide facade that forwards every call to one PromotionEvent.
 */
object ScreenRecorderPromotionManager {
    /**
     * Must be set through setPromotionEvent before any other member is used; otherwise an
     * UninitializedPropertyAccessException is thrown.
     */
    lateinit var screenRecorderPromotionEvent: PromotionEvent

    fun onResume(activity: Activity) {
        screenRecorderPromotionEvent.onResume(activity)
    }

    fun onPause(activity: Activity) {
        screenRecorderPromotionEvent.onPause(activity)
    }

    fun showAt(activity: Activity, x: Int, y: Int) {
        screenRecorderPromotionEvent.showAt(activity, x, y)
    }

    fun onStop(activity: Activity) {
        screenRecorderPromotionEvent.onStop(activity)
    }

    fun onStart(activity: Activity) {
        screenRecorderPromotionEvent.onStart(activity)
    }

    fun onDestroy(activity: Activity) {
        screenRecorderPromotionEvent.onDestroy(activity)
    }

    fun onUserLeave(activity: Activity) {
        screenRecorderPromotionEvent.onUserLeave(activity)
    }

    fun clear() {
        screenRecorderPromotionEvent.clear()
    }

    fun init(context: Context) {
        screenRecorderPromotionEvent.init(context)
    }

    fun setPromotionEvent(screenRecorderPromotionEvent: PromotionEvent) {
        // A later call replaces the event for every caller, since this object is shared.
        this.screenRecorderPromotionEvent = screenRecorderPromotionEvent
    }

    fun showBanner(activity: Activity, layout: RelativeLayout?) {
        screenRecorderPromotionEvent.showBanner(activity, layout)
    }
    fun logAdEvent(activity: Activity, adEvent: AdEvent) {
        // The event takes its arguments in the opposite order from this method.
        screenRecorderPromotionEvent.logAdEvent(adEvent, activity)
    }
    fun openFile(activity: Activity, path: String) {
        screenRecorderPromotionEvent.openFile(activity, path)
    }
    fun loadAppInfo(activity: Activity, onAppInfoLoaded: (() -> Unit)) {
        // The callback is handed over unchanged, so when and on which thread it runs depends on
        // the event.
        screenRecorderPromotionEvent.loadAppInfo(activity, onAppInfoLoaded)
    }
}
