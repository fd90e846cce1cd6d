package com.fenvaro.ui.cast

import android.Manifest
import android.content.ContentValues
import android.os.Looper
import android.provider.MediaStore
import android.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import app.player.PlayerSettings
import app.util2.SettingsManager
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.activity.MainActivity
import com.fenvaro.screen.ui.fragment.RecordVideoFragment
import com.fenvaro.ui.cast.ui.activity.search.SearchDeviceActivity
import device.FakeMediaStore
import manager.CastManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

/** The home screen's recording row: its menu's cast item opens the TV search page when no TV is connected. */
@RunWith(RobolectricTestRunner::class)
class CastFromHomeTest {
    @Test
    fun castItemOfRecordingRowOpensDeviceSearch() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        SettingsManager.init(app)
        PlayerSettings.loadSettings(app)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES)
        app.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "clip.mp4")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/Nuts Recorder/")
            put(MediaStore.MediaColumns.DATE_MODIFIED, 1_700_000_000L)
            put(MediaStore.Video.Media.DURATION, 3000)
        })
        CastManager.device = null
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = { home.supportFragmentManager.findFragmentByTag("f0") as? RecordVideoFragment }
        val list = { fragment()?.view?.findViewById<RecyclerView>(R.id.recyclerView) }
        // Until the recording's row stands at position 0 (before the list loads, only the footer does).
        val more = { list()?.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<android.view.View>(R.id.ivMore) }
        for (i in 1..250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (more() != null) break
            list()?.let { it.measure(0, 0); it.layout(0, 0, 1080, 1920) }
            Thread.sleep(20)
        }
        more()!!.performClick()
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.cast))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SearchDeviceActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}
