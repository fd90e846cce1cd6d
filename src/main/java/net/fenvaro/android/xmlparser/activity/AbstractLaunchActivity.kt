/*
 * onCreate inflates the launch layout, lets subclasses set launchDuration through initConfig, and
 * starts loading the launch ad when the launch type asks for it. onStart schedules onLaunchEnd on
 * the main looper after launchDuration, and onStop cancels it, so the full wait restarts each time
 * the screen comes back. onLaunchEnd opens the main activity at once unless showLaunchAd reports
 * that it showed the ad; in that case the main activity opens when the ad is dismissed.
 */
package net.fenvaro.android.xmlparser.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import callbacks.InterstitialAdShowCallback
import com.fenvaro.promotion.ads.helper.AdsHelper
import net.fenvaro.promotionsdk.R

/**
 * Splash screen: shows for launchDuration with a link to the privacy policy, then (launch type
 * LAUNCH_WITH_AD) the launch interstitial if one is loaded, then the main activity.
 */
abstract class AbstractLaunchActivity : AppCompatActivity() {
    var launchDuration: Long = 2000L
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance lets removeCallbacks in onStop find and cancel exactly the one
     * that was posted.
     */
    private val launchMain = Runnable { onLaunchEnd() }

    abstract fun getLaunchType(): Int

    abstract fun getMainActivityClass(): Class<out Activity>

    abstract fun showPrivacyPolicy()

    open fun initConfig() {
        // Overrides should set launchDuration here, because onCreate calls this before onStart
        // schedules the timer; the default resets it to 2000 ms.
        launchDuration = 2000L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.promotion_activity_launch)
        initConfig()
        findViewById<android.view.View>(R.id.tv_privacy_policy).setOnClickListener { showPrivacyPolicy() }
        if (getLaunchType() == LAUNCH_WITH_AD) AdsHelper.getInstance(application).loadLaunchAd(this)
    }

    /** The splash runs only while the launch screen is in front (not under the privacy page). */
    override fun onStart() {
        super.onStart()
        handler.postDelayed(launchMain, launchDuration)
    }

    override fun onStop() {
        handler.removeCallbacks(launchMain)
        super.onStop()
    }

    private fun onLaunchEnd() {
        // Stops a late run after the activity has already begun finishing.
        if (isFinishing) return
        if (getLaunchType() == LAUNCH_WITH_AD) {
            val shown = AdsHelper.getInstance(application).showLaunchAd(this, object : InterstitialAdShowCallback {
                override fun onShown() {
                }

                override fun onDismissed() {
                    startMain()
                }
            })
            if (shown) return
        }
        startMain()
    }

    private fun startMain() {
        startActivity(Intent(this, getMainActivityClass()))
        // finish() takes the splash off the back stack, so Back from the main activity does not
        // return here.
        finish()
    }

    companion object {
        const val LAUNCH_WITH_AD = 2
    }
}
