/*
 * Checks the VIP layer as the shell application starts it: not VIP and not released at first, and
 * a sale badge view that updates when a sale store is set. The main looper is idled after the
 * badge is attached and again after the store is set. This lets posted updates run before the
 * views are read.
 */
package fenvaro.iab.lib.vip

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import fenvaro.iab.lib.vip.cos_view.KuxunVipSaleIconView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import store.SaleCountdownStore
import org.robolectric.annotation.Config
import net.fenvaro.android.xmlparser.application.ShellTestApplication

/** The VIP layer starts through androidx.startup; the billing stand-in is unpaid and has no sale. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ShellTestApplication::class)
class VipSaleTest {
    @Test
    fun vipStartsUnpaid() {
        assertFalse(KuxunVipState.getInstance().isVip())
        assertFalse(KuxunVipApi.instance().released)
    }

    @Test
    fun saleBadgeFollowsTheStore() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val badge = KuxunVipSaleIconView(activity)
        activity.setContentView(badge)
        ShadowLooper.idleMainLooper()
        val discount = badge.findViewById<TextView>(R.id._kuxun_iab_vip_sale_icon_tv_discount)
        val textImage = badge.findViewById<View>(R.id._kuxun_iab_vip_sale_icon_iv_text)
        assertEquals(View.GONE, textImage.visibility)
        // The sale ends one hour from now, so the countdown reads 1:00:00, or 0:59:xx once a
        // moment has passed.
        KuxunVipApi.instance().setSaleStore(SaleCountdownStore("-50%", System.currentTimeMillis() + 3_600_000, true))
        ShadowLooper.idleMainLooper()
        assertEquals("-50%", discount.text.toString())
        assertEquals(View.VISIBLE, textImage.visibility)
        val countdown = badge.findViewById<TextView>(R.id._kuxun_iab_vip_sale_icon_tv_countdown)
        assertTrue(countdown.text.toString(), countdown.text.startsWith("0:59:") || countdown.text == "1:00:00")
    }
}
