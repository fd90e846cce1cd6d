/*
 * Tests RecycleBinActivity against FakeMediaStore: rows go into the bin through
 * MediaDeleter.setTrashed, then the bin's RecyclerView is read as a group title, its items and a
 * footer. Restoring makes a row visible to RecordVideoLoader again; deleting for good goes through
 * a system delete request the test answers by hand with store.request, store.confirmDelete and
 * receiveResult. SelectedMediaManager keeps selection and fold state outside any activity, so
 * tearDown resets it.
 */
package com.fenvaro.screen.ui.activity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import app.player.PlayerSettings
import app.util2.AndroidUtils
import app.util2.SettingsManager
import com.fenvaro.screen.library.loader.RecordVideoLoader
import com.fenvaro.screen.ui.R
import helper.SelectedMediaManager
import device.FakeMediaStore
import media.MediaDeleter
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The recycle bin: what MediaDeleter moves into it shows in folded groups; restore and delete for good. */
@RunWith(RobolectricTestRunner::class)
class RecycleBinActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var store: FakeMediaStore
    private var bin: Activity? = null

    @Before
    fun setUp() {
        AndroidUtils.setScreenWidth(1080)
        SettingsManager.init(app)
        PlayerSettings.loadSettings(app)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.POST_NOTIFICATIONS)
        // install returns the store handle the tests use to add rows, read delete requests and
        // confirm them.
        store = FakeMediaStore.install()
    }

    @After
    fun tearDown() {
        SelectedMediaManager.clear()
        SelectedMediaManager.isImageExpanded = true
    }

    /** Idles until [check] holds, laying out [list] each time so its rows exist. */
    private fun settle(list: () -> RecyclerView?, check: () -> Boolean) {
        // A 5 s deadline; the do-while runs at least one round, so settle({ list }) { true } still
        // lays the list out once.
        val end = System.currentTimeMillis() + 5000
        do {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
            list()?.let {
                it.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
                it.layout(0, 0, 1080, 1920)
            }
        } while (!check() && System.currentTimeMillis() < end)
    }

    private fun openBin(): RecyclerView {
        RecycleBinActivity.start(app, 2)
        bin = Robolectric.buildActivity(RecycleBinActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val list = bin!!.findViewById<RecyclerView>(R.id.rvMedia)
        // More than one item means the title and at least one row have loaded.
        settle({ list }) { (list.adapter?.itemCount ?: 0) > 1 }
        return list
    }

    private fun RecyclerView.item(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView

    private fun click(id: Int) = bin!!.findViewById<View>(id).performClick()

    @Test
    fun recordingsMovedToTheBinAreRestoredOrDeletedForGood() {
        MediaDeleter.setTrashed(app, store.add(1, image = false), 2, true)
        MediaDeleter.setTrashed(app, store.add(2, image = false), 2, true)
        assertTrue(RecordVideoLoader.getVideoList(app).isEmpty())

        val list = openBin()
        // The video title, two recordings and the footer.
        assertEquals(4, list.adapter!!.itemCount)
        assertEquals("Videos (2)", list.item(0).findViewById<TextView>(R.id.tv_media_title).text)
        // A long press starts selection mode with item 1 selected, which the title shows as the
        // select text plus "(1)".
        list.item(1).performLongClick()
        assertEquals(bin!!.getString(R.string.fenvaro_select) + "(1)", bin!!.findViewById<TextView>(R.id.tvTitle).text)
        click(R.id.ivRestore)
        assertEquals(bin!!.getString(R.string.restore_success), ShadowToast.getTextOfLatestToast())
        // Only vid1.mp4, the row added with id 1, is back in the video list; id 2 stays in the
        // bin.
        assertEquals(listOf("vid1.mp4"), RecordVideoLoader.getVideoList(app).map { it.name })
        // After restore the list drops to three items, the title, the remaining video and the
        // footer; with the selection over, the bottom bar hides.
        settle({ list }) { list.adapter!!.itemCount == 3 }
        assertEquals(View.GONE, bin!!.findViewById<View>(R.id.llBottom).visibility)

        list.item(1).performLongClick()
        click(R.id.ivDelete)
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The system's delete screen: the user agrees.
        val delete = shadowOf(bin).nextStartedActivityForResult
        // The bin does not delete the row itself: it starts the system delete request, and
        // store.request holds the single Uri it named, ending in video/media/2.
        assertEquals("create_delete_request", delete.intent.action)
        assertTrue(store.request!!.single().toString().endsWith("video/media/2"))
        store.confirmDelete()
        shadowOf(bin).receiveResult(delete.intent, Activity.RESULT_OK, null)
        // clBg shows once the bin holds nothing; the toast reports the deletion, and only row 1,
        // the restored one, is left in the store.
        settle({ list }) { bin!!.findViewById<View>(R.id.clBg).visibility == View.VISIBLE }
        assertEquals(bin!!.getString(R.string.df), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(1L), store.rows.map { it.id })
    }

    @Test
    fun aRefusedEmptyingShowsWhatTheBinStillHolds() {
        MediaDeleter.setTrashed(app, store.add(1, image = false), 2, true)
        MediaDeleter.setTrashed(app, store.add(2, image = false), 2, true)
        val list = openBin()
        click(R.id.tvEmpty)
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The system's delete screen: the user refuses.
        val delete = shadowOf(bin).nextStartedActivityForResult
        assertEquals(2, store.request!!.size)
        // A canceled result leaves both rows: clBg stays hidden and the title still counts two.
        shadowOf(bin).receiveResult(delete.intent, Activity.RESULT_CANCELED, null)
        settle({ list }) { list.visibility == View.VISIBLE }
        assertEquals(View.GONE, bin!!.findViewById<View>(R.id.clBg).visibility)
        assertEquals("Videos (2)", list.item(0).findViewById<TextView>(R.id.tv_media_title).text)
    }

    @Test
    fun foldsTheImagesAndRedrawsChecksWhenTheImageViewerCloses() {
        // The image is trashed with 1 and the video with 2 as the third argument; images form the
        // first group, so its title is item 0.
        MediaDeleter.setTrashed(app, store.add(1, image = true), 1, true)
        MediaDeleter.setTrashed(app, store.add(3, image = false), 2, true)
        val list = openBin()
        assertEquals("Screenshots (1)", list.item(0).findViewById<TextView>(R.id.tv_media_title).text)
        list.item(0).findViewById<View>(R.id.item_fold).performClick()
        assertFalse(SelectedMediaManager.isImageExpanded)
        settle({ list }) { true }
        // Folded, the screenshot row at position 1 stays in the adapter but is laid out with zero
        // height.
        assertEquals(0, list.item(1).height)

        // Position 3 is the video, after the screenshot title, the screenshot and the video title.
        list.item(3).performLongClick()
        // The selection is changed straight on SelectedMediaManager, as the image viewer would;
        // the "update_img_select" local broadcast is what makes the bin redraw its count and
        // disable delete.
        SelectedMediaManager.deselect(SelectedMediaManager.getVideos()[0])
        LocalBroadcastManager.getInstance(bin!!).sendBroadcast(Intent("update_img_select"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(bin!!.getString(R.string.fenvaro_select) + "(0)", bin!!.findViewById<TextView>(R.id.tvTitle).text)
        assertFalse(bin!!.findViewById<View>(R.id.ivDelete).isEnabled)
    }
}

