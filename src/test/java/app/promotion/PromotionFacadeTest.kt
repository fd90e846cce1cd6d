/*
 * Checks that ScreenRecorderPromotionManager passes each call on to the application's
 * PromotionEvent hooks. PromotionTestApplication is the Robolectric application here and logs each
 * hook it reaches; requestAppInfo and requestInterstitialAd run their completion at once, so the
 * test also sees whether the facade passes callbacks through.
 */
package app.promotion

import android.app.Activity
import android.content.Context
import android.widget.RelativeLayout
import event.AdEvent
import event.PromotionEvent
import net.fenvaro.android.xmlparser.application.AbstractApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** An application with promotion hooks, as BaseApplication is; it notes which hook each call reaches. */
class PromotionTestApplication : AbstractApplication(), PromotionEvent {
    /**
     * Compared in full, so both the order and the number of calls matter.
     */
    val calls = mutableListOf<String>()
    override fun onMainActivityResult(activity: Activity, requestCode: Int, resultCode: Int) { calls.add("result $requestCode $resultCode") }
    override fun onMainDestroy(activity: Activity) { calls.add("destroy") }
    override fun onMainStart(activity: Activity) { calls.add("start") }
    override fun onMainStop(activity: Activity) { calls.add("stop") }
    override fun onMainResume(activity: Activity) { calls.add("resume") }
    override fun onMainCreate(activity: Activity) { calls.add("create") }
    /**
     * Completes synchronously, so loaded is set before the assertions.
     */
    override fun requestAppInfo(activity: Activity, onAppInfoLoaded: () -> Unit) { calls.add("appInfo"); onAppInfoLoaded() }
    override fun onRelease() { calls.add("release") }
    override fun openPrivacyPolicy(activity: Activity) { calls.add("privacy") }
    override fun sharePath(activity: Activity, path: String) { calls.add("share $path") }
    override fun addGiftSwitchView(activity: Activity, viewGroup: RelativeLayout?) { calls.add("gift") }
    /**
     * Likewise finishes the event at once, setting finished.
     */
    override fun requestInterstitialAd(adEvent: AdEvent, activity: Activity) { calls.add("interstitial"); adEvent.onFinished() }
    override fun loadToolAppList(context: Context) { calls.add("apps") }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = PromotionTestApplication::class)
class PromotionFacadeTest {
    @Test
    fun theApplicationIsHandedToTheFacadeAndEachCallReachesItsHook() {
        val app = RuntimeEnvironment.getApplication() as PromotionTestApplication
        // The facade already holds the application as its event before any call is made.
        assertSame(app, ScreenRecorderPromotionManager.screenRecorderPromotionEvent)
        // Built without setup: the hooks only record, so no lifecycle is run.
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        var finished = false
        var loaded = false
        ScreenRecorderPromotionManager.run {
            loadToolAppList(activity)
            loadAppInfo(activity) { loaded = true }
            addGiftSwitchView(activity, null)
            onStart(activity)
            onResume(activity)
            onPause(activity)
            onActivityResult(activity, 7, -1)
            logAdEvent(activity, object : AdEvent { override fun onFinished() { finished = true } })
            openFile(activity, "/movies/a.mp4")
            openPrivacyPolicy(activity)
            onStop(activity)
            onDestroy(activity)
            release()
        }
        // One entry per call above, in the same order: openFile reaches sharePath with its path,
        // and logAdEvent reaches requestInterstitialAd.
        assertEquals(listOf("apps", "appInfo", "gift", "start", "resume", "create", "result 7 -1", "interstitial",
            "share /movies/a.mp4", "privacy", "stop", "destroy", "release"), app.calls)
        // Both callbacks ran, so the facade hands them on.
        assertEquals(true, finished && loaded)
    }
}
