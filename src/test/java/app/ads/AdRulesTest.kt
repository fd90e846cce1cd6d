/*
 * Drives the interstitial, native and banner ad managers, consent and the banner layout under
 * Robolectric, with a test application whose ad loads end in no fill. useKeys replaces the global
 * device config, its extra config mapping config ids to unit keys; a rule whose id is left out
 * fails with "AdUnitId is empty". Failures that happen at once, such as an unknown rule, an empty
 * key or ads turned off, are asserted before ShadowLooper.idleMainLooper; no-fill answers arrive
 * only once the main looper runs.
 */
package app.ads

import android.app.Activity
import android.widget.FrameLayout
import app.ads.interstitial.AdsRuleRegistry
import app.ads.interstitial.CommonInterstitialAdsRule
import app.promotion.nativeads.NativeAdsRuleRegistry
import ads.base.AdWrapper
import adfactory.AdSourceFactory
import callback.NativeAdLoadCallback
import callbacks.BannerAdLoadCallback
import callbacks.InterstitialAdLoadCallback2
import callbacks.InterstitialAdShowCallback
import com.fenvaro.promotion.ads.helper.AdsHelper
import config.AppConfig
import device.DeviceInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.annotation.Config
import net.fenvaro.android.xmlparser.application.ShellTestApplication

/** The ad rules fall back high, common, low; with the no-fill SDK stand-in every caller carries on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ShellTestApplication::class)
class AdRulesTest {
    /**
     * A getter, so it always reads the application Robolectric created for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Hands the application ad unit keys (config id -> key), as an app's extra config does. */
    private fun useKeys(vararg ids: Int) {
        // useKeys(5318, 5319) builds {"5318": "unit-5318","5319": "unit-5319"}; no ids give {}.
        val json = ids.joinToString(",", "{", "}") { "\"$it\": \"unit-$it\"" }
        // Global state: a test that depends on keys sets them first, replacing those of the test
        // before.
        DeviceInfo.setup(app, object : AppConfig {
            override fun getStyle() = 0
            override fun isTestMode() = true
            override fun getAppTag() = "test"
            override fun getExtraConfig() = json
            override fun isPromotionEnabled() = true
            override fun isDebug() = true
        })
    }

    /**
     * Collects failure messages in arrival order, so a test can tell failures made at once from
     * those after idling.
     */
    private class Result<T> : InterstitialAdLoadCallback2<T> {
        val failures = mutableListOf<String>()
        var loaded = false
        override fun onLoaded(result: T) { loaded = true }
        override fun onFailed(message: String) { failures.add(message) }
    }

    @Test
    fun interstitialFallsBackThroughEveryKeyToNoFill() {
        // Three keys, so each fallback step has a unit to try.
        useKeys(5318, 5319, 5320)
        // The cast fails the test if the registry yields another manager type.
        val manager = AdsRuleRegistry.create().create() as InterstitialAdManager
        val result = Result<Unit>()
        manager.load(app, 100, 0, result)
        // Nothing has failed yet: the no-fill answer waits for the main looper.
        assertTrue(result.failures.isEmpty())
        ShadowLooper.idleMainLooper()
        // Three keys tried, yet one failure: the chain reports to the caller only once it is
        // exhausted.
        assertEquals(1, result.failures.size)
        assertTrue(result.failures[0], result.failures[0].contains("No fill"))
        assertFalse(manager.isLoaded(100))
    }

    @Test
    fun interstitialWithoutKeysOrRuleFailsAtOnce() {
        // No keys at all, so rule 102 has an empty unit id.
        useKeys()
        val manager = AdsRuleRegistry.create().create() as InterstitialAdManager
        val result = Result<Unit>()
        manager.load(app, 102, 0, result)
        // 999 is not registered, a different failure, also reported at once.
        manager.load(app, 999, 0, result)
        assertEquals(listOf("AdUnitId is empty", "InterstitialAd 999 not exit"), result.failures)
    }

    @Test
    fun interstitialLoadReportsWhenAdsAreOff() {
        useKeys(5318)
        val rule = CommonInterstitialAdsRule()
        val result = Result<Unit>()
        // An Application that delegates adcore.DeviceInfo to the test app but answers that ads are
        // disabled.
        val off = object : adcore.DeviceInfo by (app as adcore.DeviceInfo), android.app.Application() {
            override fun isAdsEnabled() = false
        }
        assertFalse(rule.isAdsAllowed(off))
        // The rule gets a context whose application context is the disabled one.
        rule.load(object : android.content.ContextWrapper(app) {
            override fun getApplicationContext() = off
        }, 0, result)
        assertEquals(listOf("Ads are not allowed"), result.failures)
    }

    @Test
    fun interstitialCallerCarriesOnWithoutAd() {
        useKeys(5318)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var dismissed = false
        // Nothing was loaded, so showing returns false.
        val shown = AdsHelper.getInstance(app).showInterstitialAd(activity, "", true, object : InterstitialAdShowCallback {
            override fun onShown() {}
            override fun onDismissed() { dismissed = true }
        })
        assertFalse(shown)
        // No dismiss callback either: a caller waiting for one must carry on from the false
        // return.
        assertFalse(dismissed)
        assertFalse(AdsHelper.getInstance(app).isFullscreenAdLoaded())
    }

    @Test
    fun consentRequestAnswersThatAdsMayBeRequested() {
        // Needs no keys; the answer comes back before the method returns.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var answer = ""
        AdsHelper.getInstance(app).requestConsent(activity, object : consent.ConsentCallback {
            override fun onConsentInfoUpdateSuccess() { answer = "ok" }
            override fun onConsentInfoUpdateFailure(error: String) { answer = error }
        })
        assertEquals("ok", answer)
    }

    @Test
    fun nativeRulesAreRegisteredAndLeaveTheContainerEmpty() {
        // Ten keys, 6318 to 6327, spread as varargs.
        useKeys(*(6318..6327).toList().toIntArray())
        val manager = NativeAdsRuleRegistry.craetePlacementId().initAd() as NativeAdManager
        val container = FrameLayout(app)
        val failures = mutableListOf<String>()
        val callback = object : NativeAdLoadCallback {
            override fun onFailed(message: String) { failures.add(message) }
            override fun onLoaded() {}
            override fun onResult(holder: AdWrapper?) {}
            override fun shouldClearContainer() = true
            override fun onClose() {}
        }
        // 301 to 308 are all registered, so none fails before idling.
        for (rule in 301..308) {
            manager.load(app, rule, 0, container, "", 1, 0, callback)
        }
        manager.load(app, 309, 0, container, "", 1, 0, callback)
        // Only 309 has failed so far: it is the one unregistered rule.
        assertEquals(listOf("NativeAd 309 not exit"), failures)
        ShadowLooper.idleMainLooper()
        // 305 (load only) reports each ad to the caller and never fails the chain; the others fail.
        assertEquals(8, failures.size)
        assertTrue(failures.drop(1).all { it.contains("No fill") })
        // Nothing filled, so the container has no children.
        assertEquals(0, container.childCount)
    }

    @Test
    fun bannerRulesFailToTheCallerAndCloseRemovesNothing() {
        useKeys(4321, 4322, 4323, 4324)
        val manager = AdSourceFactory.get().createAdSource().createBannerManager(app)
        val container = FrameLayout(app)
        val failures = mutableListOf<String>()
        val callback = object : BannerAdLoadCallback {
            override fun onFailed(message: String) { failures.add(message) }
            override fun onClosed() {}
        }
        manager.load(app, AdSourceFactory.BANNER_LARGE, 0, container, "", 0, 0, 0, callback)
        manager.load(app, AdSourceFactory.BANNER_EXIT_LARGE, 0, container, "", 0, 0, 0, callback)
        // 1 is no banner rule, so it fails at once.
        manager.load(app, 1, 0, container, "", 0, 0, 0, callback)
        assertEquals(listOf("Banner 1 not exit"), failures)
        ShadowLooper.idleMainLooper()
        // ExitLarge has a key only for its high slot (4324): the chain ends on its empty low slot.
        assertEquals(3, failures.size)
        assertTrue(failures.any { it.contains("No fill") })
        assertTrue(failures.contains("AdUnitId is empty"))
        // Hiding on a container that never got an ad leaves it empty.
        manager.hide(AdSourceFactory.BANNER_LARGE, container)
        assertEquals(0, container.childCount)
    }

    @Test
    fun bannerLayoutStaysEmptyWithoutFillAndLetsGoOnDestroy() {
        useKeys(4321)
        val controller = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity::class.java).setup()
        val layout = net.fenvaro.android.xmlparser.widget.view.BannerAdLayout(controller.get())
        val errors = mutableListOf<String>()
        // Set before idling, so the layout's own load reports its error here.
        layout.setOnBannerAdsCallBack(object : mobile.ads.core.common.BannerAdsCallBack {
            override fun onAdLoaded() {}
            override fun onAdClicked() {}
            override fun onAdFailedToLoad(loadAdError: com.google.android.gms.ads.LoadAdError) { errors.add(loadAdError.message) }
            override fun onAdOpened() {}
            override fun onAdClosed() {}
            override fun onAdImpression() {}
        })
        // The layout starts loading on its own; idling delivers the answer.
        ShadowLooper.idleMainLooper()
        // One error, whose message includes its full stop.
        assertEquals(listOf("No fill."), errors)
        // The layout's first child, its ad frame, stays empty.
        assertEquals(0, (layout.getChildAt(0) as FrameLayout).childCount)
        controller.destroy()
        // Destroying the activity leaves the layout with no children at all.
        assertEquals(0, layout.childCount)
    }
}
