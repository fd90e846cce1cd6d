/*
 * Runs under Robolectric with the shell test application. One test checks that both game entry
 * views follow the visibility bus and that a click on the action view starts GameListActivity.
 * Another test serves a one-game list from a local PromotionServer, opens the game center with
 * that game's id, waits for the WebView, and confirms leaving through the dialog. The last test
 * sends a Game through a Parcel.
 */
package com.fenvaro.promotiongame

import android.os.Parcel
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import com.fenvaro.promotiongame.ui.GameListActivity
import com.fenvaro.promotiongame.vo.Game
import com.fenvaro.promotiongame.widget.view.GameActionView
import com.fenvaro.promotiongame.widget.view.GameNativeView
import net.fenvaro.android.xmlparser.utils.livedata.bus.LiveDataBus
import net.fenvaro.android.xmlparser.widget.dialog.CommonDialog
import net.fenvaro.promotionsdk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import server.PromotionServer
import org.robolectric.annotation.Config
import net.fenvaro.android.xmlparser.application.ShellTestApplication

/** The game entries open the game center; the game center plays the chosen game and asks before leaving. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ShellTestApplication::class)
class GamePromotionTest {
    @Test
    fun gameEntriesOpenTheGameCenterAndFollowTheVisibilityBus() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Set before the views exist, so only a view that reads the current value sees it.
        LiveDataBus.get("fenvaro_game_visible").value = false
        val action = GameActionView(activity)
        val native = GameNativeView(activity)
        // The action view takes the value already there; the native view only later ones.
        assertEquals(View.GONE, action.findViewById<View>(R.id.layout_game).visibility)
        // The native view ignores the value that was set before it was built.
        assertEquals(View.VISIBLE, native.getChildAt(0).visibility)
        // Setting the same false again still reaches observers, and the native view now hides.
        LiveDataBus.get("fenvaro_game_visible").value = false
        assertEquals(View.GONE, native.getChildAt(0).visibility)
        action.performClick()
        assertEquals(GameListActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun gameCenterOpensTheNamedGameAndAsksBeforeLeaving() {
        val server = PromotionServer().apply { start() }
        try {
            val app = org.robolectric.RuntimeEnvironment.getApplication()
            // Points the promotion server preference at the local server.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("promotion_server", server.url).commit()
            server.put(GameListActivity.GAME_LIST, """{"head":{"code":200},"data":[{"id":7,"title":"Blocks","url":"http://127.0.0.1/7"}]}""", 0)
            // Id 7 matches the served game, so it should open without a click.
            val intent = android.content.Intent(app, GameListActivity::class.java).putExtra(GameListActivity.GAME_ID, 7)
            val activity = Robolectric.buildActivity(GameListActivity::class.java, intent).setup().get()
            val content = activity.findViewById<ViewGroup>(android.R.id.content)
            val end = System.currentTimeMillis() + 10_000
            // The fetch runs on a plain thread and posts back to the main looper. The test idles
            // the looper and sleeps until the WebView replaces the list or 10 s pass.
            while (content.getChildAt(0) !is WebView && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper()
                Thread.sleep(20)
            }
            assertEquals("http://127.0.0.1/7", shadowOf(content.getChildAt(0) as WebView).lastLoadedUrl)
            activity.onBackPressedDispatcher.onBackPressed()
            // Lets the dialog fragment attach before it is looked up.
            ShadowLooper.idleMainLooper()
            // single() also checks that exactly one fragment is showing.
            val confirm = (activity as FragmentActivity).supportFragmentManager.fragments.single() as CommonDialog
            confirm.requireView().findViewById<View>(R.id.btn_ok).performClick()
            assertTrue(activity.isFinishing)
        } finally {
            server.stop()
        }
    }

    @Test
    fun gameKeepsItsAdUrlThroughAParcel() {
        val parcel = Parcel.obtain()
        Game(1, 0).apply { adUrl = "http://127.0.0.1/ad.png" }.writeToParcel(parcel, 0)
        // Rewinds the parcel so the constructor reads from the start of what was written.
        parcel.setDataPosition(0)
        assertEquals("http://127.0.0.1/ad.png", Game(parcel).adUrl)
        parcel.recycle()
    }
}
