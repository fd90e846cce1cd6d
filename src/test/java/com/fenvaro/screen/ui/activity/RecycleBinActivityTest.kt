package com.fenvaro.screen.ui.activity

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import app.util2.AndroidUtils
import com.fenvaro.screen.library.mode.ImageInfo
import com.fenvaro.screen.ui.R
import helper.SelectedMediaManager
import media.FakeMediaStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The recycle bin screen: folded image and video groups from the trash, select, restore, delete for good. */
@RunWith(RobolectricTestRunner::class)
class RecycleBinActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var store: FakeMediaStore
    private lateinit var controller: ActivityController<RecycleBinActivity>

    @Before
    fun setUp() {
        AndroidUtils.setIoRetryCount(1080)
        store = FakeMediaStore.install()
        store.add(1, image = true, trashed = true)
        store.add(2, image = true, trashed = true)
        store.add(3, image = false, trashed = true)
        store.add(4, image = false, trashed = false)
        RecycleBinActivity.start(app, 2)
        val intent = shadowOf(app).nextStartedActivity
        controller = Robolectric.buildActivity(RecycleBinActivity::class.java, intent).setup()
    }

    @After
    fun tearDown() {
        controller.destroy()
        SelectedMediaManager.clear()
        SelectedMediaManager.isImageExpanded = true
    }

    private val activity get() = controller.get()
    private val list get() = activity.findViewById<RecyclerView>(R.id.rvMedia)

    private fun settle(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        do {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        } while (!check() && System.currentTimeMillis() < end)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
    }

    private fun item(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun showsTheTrashAndRestoresTheSelection() {
        settle { (list.adapter?.itemCount ?: 0) > 1 }
        // Titles, two images, a video and the footer.
        assertEquals(6, list.adapter!!.itemCount)
        assertEquals("Screenshots (2)", item(0).findViewById<TextView>(R.id.tv_media_title).text)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvEmpty).visibility)

        item(0).findViewById<View>(R.id.item_fold).performClick()
        assertFalse(SelectedMediaManager.isImageExpanded)
        settle { true }
        assertEquals(0, item(1).height)

        item(4).performLongClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.llBottom).visibility)
        assertEquals(activity.getString(R.string.fenvaro_select) + "(1)", activity.findViewById<TextView>(R.id.tvTitle).text)

        activity.findViewById<View>(R.id.ivRestore).performClick()
        assertEquals(activity.getString(R.string.restore_success), ShadowToast.getTextOfLatestToast())
        assertFalse(store.rows.first { it.id == 3L }.trashed)
        settle { list.adapter!!.itemCount == 4 }
        assertEquals(4, list.adapter!!.itemCount)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.llBottom).visibility)
    }

    @Test
    fun deletesTheSelectionForGoodThroughTheSystemRequest() {
        settle { (list.adapter?.itemCount ?: 0) > 1 }
        item(1).performLongClick()
        item(4).findViewById<View>(R.id.float_camera_permission_dialog_cl_root).performClick()
        assertEquals(2, SelectedMediaManager.selectedCount())

        activity.findViewById<View>(R.id.ivDelete).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val uris = store.deleteRequest!!
        assertEquals(2, uris.size)
        assertTrue(uris[0].toString().endsWith("images/media/1"))
        assertTrue(uris[1].toString().endsWith("video/media/3"))
        assertEquals("confirm_delete", shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun theImageViewerClosingRedrawsTheChecks() {
        settle { (list.adapter?.itemCount ?: 0) > 1 }
        item(4).performLongClick()
        SelectedMediaManager.deselect(SelectedMediaManager.getVideos()[0])
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("update_img_select"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.fenvaro_select) + "(0)", activity.findViewById<TextView>(R.id.tvTitle).text)
        assertFalse(activity.findViewById<View>(R.id.ivDelete).isEnabled)
    }
}
