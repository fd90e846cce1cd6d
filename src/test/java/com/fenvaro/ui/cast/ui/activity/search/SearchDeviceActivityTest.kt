/*
 * Runs the device search screen against a loopback TV. The TV's search address is given to the
 * stream manager before each test, so discovery finds that TV. Screens are opened through open,
 * which keeps every controller so that tearDown can destroy those still alive and then close the
 * TV. rows reads a list's adapter items directly. row first measures and lays out the RecyclerView
 * at phone size, because view holders exist only after layout. The tests cover connecting and
 * remembering a device, the list following the TV away, a connect timeout, and the no-Wi-Fi state.
 */
package com.fenvaro.ui.cast.ui.activity.search

import adapter.DeviceAdapter
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.fenvaro.ui.cast.CastTestSupport
import com.fenvaro.ui.cast.CastTestSupport.waitUntil
import com.fenvaro.ui.cast.R
import manager.CastManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import tv.LoopbackTv
import upnp.StreamManager

@RunWith(RobolectricTestRunner::class)
class SearchDeviceActivityTest {
    private val tv = LoopbackTv("Living room TV")
    private val screens = ArrayList<ActivityController<SearchDeviceActivity>>()

    private fun open(intent: Intent = Intent()) =
        Robolectric.buildActivity(SearchDeviceActivity::class.java, intent).setup().also { screens.add(it) }

    @Before
    fun setUp() {
        CastTestSupport.onWifi()
        StreamManager.searchAddress = tv.searchAddress
    }

    @After
    fun tearDown() {
        // Screens already destroyed inside a test, like the first one in the connect test, are
        // skipped.
        screens.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        tv.close()
    }

    private fun rows(activity: Activity, id: Int) =
        (activity.findViewById<RecyclerView>(id).adapter as DeviceAdapter).items

    private fun row(activity: Activity, id: Int, index: Int): View {
        val list = activity.findViewById<RecyclerView>(id)
        // The list is measured exactly 1080 wide and up to 1920 tall, then laid out, so rows near
        // the top get view holders.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, 1920)
        // Throws if the row at index has no view holder after layout.
        return list.findViewHolderForAdapterPosition(index)!!.itemView
    }

    @Test
    fun findsTheTvConnectsToItAndKnowsItNextTime() {
        // The first screen is opened with the clear_media_data extra set to false; the second uses
        // a bare intent.
        val first = open(Intent().putExtra("clear_media_data", false))
        // A newly found TV appears in the "more" list. After connecting, the next screen shows it
        // in the "available" list.
        waitUntil { rows(first.get(), R.id.connect_device_more_list_view).isNotEmpty() }
        assertEquals("Living room TV", rows(first.get(), R.id.connect_device_more_list_view)[0].friendlyName)

        row(first.get(), R.id.connect_device_more_list_view, 0).performClick()
        waitUntil { first.get().isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(first.get()).resultCode)
        // The chosen device's id is the TV's UDN.
        assertEquals(tv.udn, CastManager.device?.deviceId)
        first.pause().stop().destroy()

        val second = open().get()
        waitUntil { rows(second, R.id.connect_device_available_list_view).isNotEmpty() }
        val connected = row(second, R.id.connect_device_available_list_view, 0)
        // The connected row shows a close control. Pressing it clears the device and toasts the
        // interruption message.
        val close = connected.findViewById<View>(R.id.close_connect_layout)
        assertEquals(View.VISIBLE, close.visibility)
        close.performClick()
        assertNull(CastManager.device)
        assertEquals(second.getString(R.string.cast2_screen_projection_interrupt), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aTvThatSaysGoodbyeLeavesTheListAndRefreshFindsItAgain() {
        val activity = open().get()
        waitUntil { rows(activity, R.id.connect_device_more_list_view).isNotEmpty() }

        activity.findViewById<View>(R.id.search_layout).performClick()
        // Refresh shows the searching text and empties the list at once; discovery then fills it
        // again.
        assertEquals(activity.getString(R.string.cast2_searching_loading), activity.findViewById<TextView>(R.id.wifi_desc_tv).text)
        assertTrue(rows(activity, R.id.connect_device_more_list_view).isEmpty())
        waitUntil { rows(activity, R.id.connect_device_more_list_view).isNotEmpty() }

        // Once the TV is closed, it drops out of the list and the empty tip becomes visible.
        tv.close()
        waitUntil { rows(activity, R.id.connect_device_more_list_view).isEmpty() }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.device_more_no_tip_tv).visibility)
    }

    @Test
    fun aConnectThatGetsNoAnswerReportsATimeout() {
        val activity = open().get()
        waitUntil { rows(activity, R.id.connect_device_more_list_view).isNotEmpty() }
        // The device is taken from the list before the TV closes, so connect aims at a device that
        // cannot answer.
        val device = rows(activity, R.id.connect_device_more_list_view)[0]
        tv.close()

        // ViewModelProvider on the activity returns the activity's own view model instance, so
        // this connect goes through the screen's normal path.
        ViewModelProvider(activity)[SearchDeviceViewModel::class.java].connect(device, true)
        // The timeout toast is polled for, because it appears only after the connect gives up.
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.cast2_connect_timeout) }
        assertNull(CastManager.device)
    }

    @Test
    fun withoutWifiTheWifiRowOpensThePickerAndSearchIsOff() {
        // Wi-Fi is reported as off before the screen opens, so the screen starts in its no-Wi-Fi
        // state.
        CastTestSupport.onWifi(connected = false)
        val activity = open().get()
        assertEquals(activity.getString(R.string.cast2_wifi_not_connected), activity.findViewById<TextView>(R.id.wifi_name_tv).text)

        // With no Wi-Fi, search does not start: the description explains that Wi-Fi is missing,
        // and the Wi-Fi row opens the system network picker.
        activity.findViewById<View>(R.id.search_layout).performClick()
        assertEquals(activity.getString(R.string.cast2_wifi_not_connected_desc), activity.findViewById<TextView>(R.id.wifi_desc_tv).text)
        activity.findViewById<View>(R.id.wifi_layout).performClick()
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(activity).nextStartedActivity.action)
    }
}
