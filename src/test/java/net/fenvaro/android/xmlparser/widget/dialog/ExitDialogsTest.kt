/*
 * Opens the exit and rate dialogs on a plain AppCompatActivity and checks what each button does.
 * Five stars rate in the store and finish, the dismiss broadcast closes the dialog, exit finishes,
 * and a low rating is recorded in preferences without leaving. dialog reads the first fragment in
 * the activity's manager, so each test expects only one dialog at a time. starsShown turns the
 * main looper until the star animation has revealed the stars.
 */
package net.fenvaro.android.xmlparser.widget.dialog

import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import app.promotion.ScreenRecorderPromotionManager
import net.fenvaro.android.xmlparser.application.ShellTestApplication
import net.fenvaro.android.xmlparser.utils.CommonUtils
import net.fenvaro.promotionsdk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Back on the main screen shows the exit dialog; rating the app shows the bottom rate dialog. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ShellTestApplication::class)
class ExitDialogsTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own activity.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(activity)

    /**
     * Null when no fragment is attached, for example after the dismiss broadcast.
     */
    private fun dialog(): DialogFragment? = activity.supportFragmentManager.fragments.firstOrNull() as DialogFragment?

    /**
     * Lets the star animation run to its end, when the stars show. Robolectric never reports a
     * dialog's window visible, so the animation's drawable is told here, as the window would.
     */
    private fun starsShown(view: View): Boolean {
        view.findViewById<com.airbnb.lottie.LottieAnimationView>(R.id.animation_view).drawable?.setVisible(true, false)
        // Up to 30 turns of 100 ms, so the animation gets at most 3 seconds of looper time.
        repeat(30) {
            if (view.findViewById<View>(R.id.iv_5_star).visibility == View.VISIBLE) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        return false
    }

    @Test
    fun backShowsExitDialogAndFiveStarsRateInTheStore() {
        ScreenRecorderPromotionManager.onBackPressed(activity)
        ShadowLooper.idleMainLooper()
        val view = dialog()!!.requireView()
        assertTrue(starsShown(view))
        view.findViewById<View>(R.id.iv_5_star).performClick()
        assertTrue(view.findViewById<View>(R.id.btn_rate).isEnabled)
        view.findViewById<View>(R.id.btn_rate).performClick()
        assertTrue(prefs.getBoolean("APP_RATE", false))
        assertEquals("market://details?id=${activity.packageName}", shadowOf(activity).nextStartedActivity.dataString)
        // No gifts to offer: rating ends the app.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun exitWithoutAdFinishesAndTheDismissBroadcastCloses() {
        ScreenRecorderPromotionManager.onBackPressed(activity)
        ShadowLooper.idleMainLooper()
        // The action is the package name plus .DISMISS_RATE, and the broadcast is limited to this
        // package.
        activity.sendBroadcast(Intent(activity.packageName + ".DISMISS_RATE").setPackage(activity.packageName))
        ShadowLooper.idleMainLooper()
        assertNull(dialog())
        ScreenRecorderPromotionManager.onBackPressed(activity)
        ShadowLooper.idleMainLooper()
        dialog()!!.requireView().findViewById<View>(R.id.btn_exit).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun lowRatingIsKeptInTheAppWithoutLeaving() {
        CommonUtils.rateApp(activity)
        ShadowLooper.idleMainLooper()
        val view = dialog()!!.requireView()
        val rate = view.findViewById<View>(R.id.btn_rate)
        // Rating before any star is chosen shows a hint toast and submits nothing.
        rate.performClick()
        assertEquals(activity.getString(R.string.dialog_fivestar_sub), ShadowToast.getTextOfLatestToast())
        assertTrue(starsShown(view))
        view.findViewById<View>(R.id.iv_2_star).performClick()
        rate.performClick()
        assertEquals(activity.getString(R.string.rate_submitted), ShadowToast.getTextOfLatestToast())
        assertTrue(prefs.getBoolean("APP_RATE", false))
        // A low rating stays in the app: no store intent is started and the activity keeps
        // running.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing)
    }
}
