/*
 * Drives the launch screen, the app-start consent refresh and the feedback screen under the shell
 * application. The launch test follows clicks into started activities and advances the main looper
 * by the launch duration to see when the main screen opens. The consent test fires process start
 * and stop events by hand, comparing the consent library's test devices and status before and
 * after a configuration is installed. The feedback test checks that only written text is sent,
 * through a chooser.
 */
package net.fenvaro.android.xmlparser.activity

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import config.AppConfig
import device.DeviceInfo
import net.fenvaro.android.xmlparser.PrivacyActivity
import net.fenvaro.android.xmlparser.application.ShellTestApplication
import net.fenvaro.promotionsdk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** A launch screen on AbstractLaunchActivity, as LaunchActivity is one. */
class TestLaunchActivity : AbstractLaunchActivity() {
    /**
     * Selects the launch path with an interstitial ad, which stays unloaded in these tests.
     */
    override fun getLaunchType() = LAUNCH_WITH_AD
    /**
     * A plain Activity serves as the main screen, so the test can recognise it by class name in
     * the started intent.
     */
    override fun getMainActivityClass(): Class<out Activity> = Activity::class.java
    /**
     * A loopback address, which the test later reads back as the web view's last loaded URL.
     */
    override fun showPrivacyPolicy() = PrivacyActivity.start(this, "http://127.0.0.1/privacy")
}

@RunWith(RobolectricTestRunner::class)
@Config(application = ShellTestApplication::class)
class LaunchAndPrivacyTest {
    @Test
    fun launchShowsPrivacyOnRequestThenTheMainScreenAfterItsDuration() {
        val controller = Robolectric.buildActivity(TestLaunchActivity::class.java).setup()
        val launch = controller.get()
        launch.findViewById<android.view.View>(R.id.tv_privacy_policy).performClick()
        val privacyIntent = shadowOf(launch).nextStartedActivity
        assertEquals(PrivacyActivity::class.java.name, privacyIntent.component!!.className)
        val privacy = Robolectric.buildActivity(PrivacyActivity::class.java, privacyIntent).setup().get()
        // The privacy screen's first content child is expected to be the WebView.
        val webView = privacy.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("http://127.0.0.1/privacy", shadowOf(webView).lastLoadedUrl)
        // Under the privacy page the splash waits; back in front it runs again, and with no
        // interstitial loaded (no fill) the main screen follows at once.
        controller.pause().stop()
        // Idling for the whole duration while stopped must start nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(launch.launchDuration))
        assertEquals(null, shadowOf(launch).nextStartedActivity)
        controller.restart().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(launch.launchDuration))
        assertEquals(Activity::class.java.name, shadowOf(launch).nextStartedActivity.component!!.className)
        assertTrue(launch.isFinishing)
    }

    @Test
    fun appStartRefreshesConsentWhenThePresentationAdIsConfiguredButNotLoaded() {
        val app = RuntimeEnvironment.getApplication()
        val consent = ConsentInformation.getInstance(app)
        // The process lifecycle is driven by hand, so each start and stop pair runs the app-start
        // hook.
        val registry = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        val devices = consent.testDevices.size
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        assertEquals("no presentation ad configured: nothing to do", devices, consent.testDevices.size)
        // Installs a test-mode configuration whose extra config has a presentation entry; the
        // second start and stop pair acts on it.
        DeviceInfo.setup(app, object : AppConfig {
            override fun getStyle() = 0
            override fun isTestMode() = true
            override fun getAppTag() = "test"
            override fun getExtraConfig() = """{"4330": "presentation"}"""
            override fun isPromotionEnabled() = true
            override fun isDebug() = false
        })
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        // More test devices and a non-personalized status show that the consent refresh ran.
        assertTrue(consent.testDevices.size > devices)
        assertEquals(ConsentStatus.NON_PERSONALIZED, consent.consentStatus)
    }

    @Test
    fun feedbackIsSentAsTextOnlyWhenWritten() {
        val app = RuntimeEnvironment.getApplication()
        net.fenvaro.android.xmlparser.feedback.FeedbackActivity.start(app, 2)
        val intent = shadowOf(app).nextStartedActivity
        val feedback = Robolectric.buildActivity(net.fenvaro.android.xmlparser.feedback.FeedbackActivity::class.java, intent).setup().get()
        val send = feedback.findViewById<android.view.View>(R.id.btn_send)
        // With the text field empty, the click starts no activity.
        send.performClick()
        assertEquals(null, shadowOf(feedback).nextStartedActivity)
        feedback.findViewById<android.widget.EditText>(R.id.et_feedback).setText("More frame rates")
        send.performClick()
        val chooser = shadowOf(feedback).nextStartedActivity
        // The started intent is a chooser; the intent it wraps in EXTRA_INTENT carries the text.
        val sent = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT, android.content.Intent::class.java)!!
        assertEquals("More frame rates", sent.getStringExtra(android.content.Intent.EXTRA_TEXT))
        assertTrue(feedback.isFinishing)
    }
}
