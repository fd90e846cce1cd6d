/*
 * Declares the hooks that the main activity's lifecycle and promotion actions go through; the
 * interface holds no state or behaviour. Most hooks take the activity they act on. The two
 * asynchronous ones report back through a callback: requestAppInfo through onAppInfoLoaded and
 * requestInterstitialAd through the AdEvent.
 */
package event

import android.app.Activity
import android.content.Context
import android.widget.RelativeLayout

/**
 * The app's promotion hooks, driven by ScreenRecorderPromotionManager and implemented by the
 * application.
 */
interface PromotionEvent {
    fun onMainActivityResult(activity: Activity, requestCode: Int, resultCode: Int)
    fun onMainDestroy(activity: Activity)
    fun onMainStart(activity: Activity)
    fun onMainStop(activity: Activity)
    fun onMainResume(activity: Activity)
    fun onMainCreate(activity: Activity)
    fun requestAppInfo(activity: Activity, onAppInfoLoaded: () -> Unit)
    fun onRelease()
    fun openPrivacyPolicy(activity: Activity)
    fun sharePath(activity: Activity, path: String)
    fun addGiftSwitchView(activity: Activity, viewGroup: RelativeLayout?)
    fun requestInterstitialAd(adEvent: AdEvent, activity: Activity)
    fun loadToolAppList(context: Context)
}
