/*
 * Runs the home screen end to end under Robolectric, with a fake media store and a loopback
 * renderer. It writes a real 4096-byte clip with its media row, waits for the recordings fragment
 * to show that row, opens the row's popup and picks the cast item. With no device connected, this
 * starts the device search for a result. The test then discovers the loopback TV, sets it as the
 * connected device and answers the search with RESULT_OK, which starts the media controller. The
 * checks read what the renderer was told: its state and title, and how the served file behaves.
 */
package com.fenvaro.ui.cast

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import app.player.PlayerSettings
import app.util2.SettingsManager
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.activity.MainActivity
import com.fenvaro.screen.ui.fragment.RecordVideoFragment
import com.fenvaro.ui.cast.CastTestSupport.status
import com.fenvaro.ui.cast.CastTestSupport.waitUntil
import com.fenvaro.ui.cast.manager.CastControlManager
import com.fenvaro.ui.cast.ui.activity.controller.MediaControllerActivity
import com.fenvaro.ui.cast.ui.activity.search.SearchDeviceActivity
import device.FakeMediaStore
import manager.CastManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import tv.LoopbackTv
import java.io.File
import java.net.URL

/**
 * The home screen's recording row: its menu's cast item opens the TV search page when no TV is connected;
 * once one is, the recording plays on it under its own name, served from its one URL.
 */
@RunWith(RobolectricTestRunner::class)
class CastFromHomeTest {
    @Test
    fun castItemOfRecordingRowPlaysTheRecordingOnTheConnectedTv() {
        val app = RuntimeEnvironment.getApplication()
        // From here on, every media-store uri resolves to the fake provider.
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        SettingsManager.init(app)
        PlayerSettings.loadSettings(app)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES)
        val clip = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Nuts Recorder/clip.mp4")
        clip.parentFile!!.mkdirs()
        // The file holds the bytes 0 to 255 repeating, so the copy served to the TV can be
        // compared byte for byte.
        clip.writeBytes(ByteArray(4096) { it.toByte() })
        // The row's relative path is the same folder the file was written to above.
        app.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "clip.mp4")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/Nuts Recorder/")
            put(MediaStore.MediaColumns.DATE_MODIFIED, 1_700_000_000L)
            put(MediaStore.Video.Media.DURATION, 3000)
        })
        CastTestSupport.onWifi()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Evaluated again on each call, and null until the fragment and its list exist.
        val fragment = { home.supportFragmentManager.findFragmentByTag("f0") as? RecordVideoFragment }
        val list = { fragment()?.view?.findViewById<RecyclerView>(R.id.recyclerView) }
        // Until the recording's row stands at position 0 (before the list loads, only the footer does).
        val more = { list()?.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<android.view.View>(R.id.ivMore) }
        // Up to 250 rounds of idling plus 20 ms. Each round that finds no row yet lays the list
        // out at 1080 by 1920, so view holders are bound for the visible positions.
        for (i in 1..250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (more() != null) break
            list()?.let { it.measure(0, 0); it.layout(0, 0, 1080, 1920) }
            Thread.sleep(20)
        }
        // The !! fails here if the row never appeared during the loop.
        more()!!.performClick()
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the listener directly with the cast item, as a click on that entry would.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.cast))
        shadowOf(Looper.getMainLooper()).idle()
        // No device is connected, so the item starts the search screen for a result.
        val search = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(SearchDeviceActivity::class.java.name, search.component!!.className)

        LoopbackTv().use { tv ->
            // what the search screen does on connecting
            CastManager.init(app)
            CastManager.device = CastTestSupport.discover(tv)
            // Answering the search with RESULT_OK makes the home screen start the media
            // controller, which is then built from that started intent.
            shadowOf(home).receiveResult(search, Activity.RESULT_OK, null)
            val screen = Robolectric.buildActivity(MediaControllerActivity::class.java, shadowOf(home).nextStartedActivity).setup()
            // Keeps the main looper running while the controller sends the media to the TV.
            waitUntil { tv.transportState == "PLAYING" }
            assertEquals("clip.mp4", tv.title)
            assertArrayEquals(clip.readBytes(), URL(tv.currentUri).readBytes())
            // A Range header of bytes=0-9 gets 206 Partial Content.
            assertEquals(206, status(URL(tv.currentUri), "bytes=0-9"))
            val secret = File(app.filesDir, "secret.txt").apply { writeText("private") }
            // A private file's path on the same host and port is answered 404, so only the shared
            // recording is served.
            assertEquals(404, status(URL(URL(tv.currentUri), secret.path)))
            // Tearing the controller down must release control, and the wait confirms this before
            // the TV is closed.
            screen.pause().stop().destroy()
            waitUntil { !CastControlManager.hasControl() }
        }
    }
}
