/*
 * Forwards the main screen's lifecycle callbacks, promotion actions and ad event logging to a
 * single PromotionEvent held by this singleton. setPromotionEvent must run before any other call,
 * because the field is lateinit and reading it earlier throws
 * UninitializedPropertyAccessException. Each forwarder passes its arguments on unchanged; only
 * onBackPressed has logic of its own.
 */
package app.promotion

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.RelativeLayout
import androidx.fragment.app.FragmentActivity
import event.AdEvent
import event.PromotionEvent
import net.fenvaro.android.xmlparser.widget.dialog.ExitBottomDialog
import promotion.AppUtils

object ScreenRecorderPromotionManager {
    /**
     * Shared by every caller of this object; a later setPromotionEvent replaces it for all of
     * them.
     */
    lateinit var screenRecorderPromotionEvent: PromotionEvent

    fun onResume(activity: Activity) {
        screenRecorderPromotionEvent.onMainResume(activity)
    }

    fun onPause(activity: Activity) {
        screenRecorderPromotionEvent.onMainCreate(activity)
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int) {
        screenRecorderPromotionEvent.onMainActivityResult(activity, requestCode, resultCode)
    }

    fun onStop(activity: Activity) {
        screenRecorderPromotionEvent.onMainStop(activity)
    }

    fun onStart(activity: Activity) {
        screenRecorderPromotionEvent.onMainStart(activity)
    }

    fun onDestroy(activity: Activity) {
        screenRecorderPromotionEvent.onMainDestroy(activity)
    }

    fun openPrivacyPolicy(activity: Activity) {
        screenRecorderPromotionEvent.openPrivacyPolicy(activity)
    }

    fun release() {
        screenRecorderPromotionEvent.onRelease()
    }

    fun loadToolAppList(context: Context) {
        screenRecorderPromotionEvent.loadToolAppList(context)
    }

    fun setPromotionEvent(screenRecorderPromotionEvent: PromotionEvent) {
        this.screenRecorderPromotionEvent = screenRecorderPromotionEvent
    }

    fun addGiftSwitchView(activity: Activity, layout: RelativeLayout?) {
        screenRecorderPromotionEvent.addGiftSwitchView(activity, layout)
    }
    fun logAdEvent(activity: Activity, adEvent: AdEvent) {
        // Logging an ad event goes through the event object's interstitial request.
        screenRecorderPromotionEvent.requestInterstitialAd(adEvent, activity)
    }
    fun openFile(activity: Activity, path: String) {
        // Opening a file is delegated as sharing its path.
        screenRecorderPromotionEvent.sharePath(activity, path)
    }
    fun loadAppInfo(activity: Activity, onAppInfoLoaded: (() -> Unit)) {
        // The callback is handed on as is; when or whether it runs is up to requestAppInfo.
        screenRecorderPromotionEvent.requestAppInfo(activity, onAppInfoLoaded)
    }

    /** Back on the main screen: the exit dialog asks for a rating, offers gifts and closes the app. */
    fun onBackPressed(activity: Activity) {
        // Without a FragmentActivity there is no supportFragmentManager to host the dialog, so the
        // screen just finishes.
        if (activity !is FragmentActivity) {
            activity.finish()
            return
        }
        ExitBottomDialog().apply {
            arguments = Bundle().apply {
                // is_rated carries AppUtils.isRated for this activity, read once when the dialog
                // is built.
                putBoolean("is_rated", AppUtils.isRated(activity))
                putBoolean("show", true)
            }
        }.show(activity.supportFragmentManager, ExitBottomDialog.TAG)
    }
}
