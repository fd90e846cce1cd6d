/*
 * Checks under Robolectric three things. First, the manifest's application is a BaseApplication
 * and is the promotion manager's event receiver. Second, logAdEvent calls onFinished once the main
 * looper runs, when no interstitial fills. Third, openFile starts a chooser whose wrapped view
 * intent carries a content uri.
 */
package com.fenvaro.screen.recorder.base

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.Looper
import app.promotion.ScreenRecorderPromotionManager
import event.AdEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The manifest's application starts, hands itself to the promotion facade, an unfilled interstitial lets the caller go on, and a file opens in other apps. */
@RunWith(RobolectricTestRunner::class)
class BaseApplicationTest {
    @Test
    fun startsAndCarriesOnWhenNoInterstitialFills() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is BaseApplication)
        assertSame(app, ScreenRecorderPromotionManager.screenRecorderPromotionEvent)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var finished = false
        ScreenRecorderPromotionManager.logAdEvent(activity, object : AdEvent { override fun onFinished() { finished = true } })
        // The callback arrives through the main looper, so the looper is run before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(finished)
    }

    @Test
    fun aFileIsOpenedThroughTheAppsFileProvider() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ScreenRecorderPromotionManager.openFile(activity, File(Environment.getExternalStorageDirectory(), "Movies/a.mp4").path)
        // The started intent is the chooser; the intent that views the file is its EXTRA_INTENT.
        val view = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // A content scheme, not file, shows the path was turned into a provider uri.
        assertEquals("content", view.data!!.scheme)
    }
}
