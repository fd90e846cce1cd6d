/*
 * Checks that MainActivity opens with a video tab and a picture tab, that the video tab lists only
 * the video collection, and that an "app_exit" broadcast finishes it. setUp installs
 * FakeMediaStore as the MediaStore provider, loads both settings singletons, grants the media and
 * notification permissions and inserts one video and one image before any activity is built, so
 * home's first load already sees them.
 */
package com.fenvaro.screen.ui.activity

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import app.player.PlayerSettings
import app.util2.SettingsManager
import com.fenvaro.screen.ui.fragment.RecordPictureFragment
import com.fenvaro.screen.ui.fragment.RecordVideoFragment
import device.FakeMediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The home screen: its two tabs, the recordings from the media store, and the app_exit broadcast. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        SettingsManager.init(app)
        PlayerSettings.loadSettings(app)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.POST_NOTIFICATIONS)
        // true inserts clip.mp4 into the video table and false inserts shot.jpg into the image
        // table; the rows also differ in folder, Movies/ or DCIM/, and share the other columns.
        for ((video, name) in listOf(true to "clip.mp4", false to "shot.jpg")) app.contentResolver.insert(
            if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.RELATIVE_PATH, if (video) "Movies/Nuts Recorder/" else "DCIM/Nuts Recorder/")
                put(MediaStore.MediaColumns.DATE_MODIFIED, 1_700_000_000L)
                put(MediaStore.Video.Media.DURATION, 3000)
            })
    }

    private fun idle(until: () -> Boolean) {
        // At most 100 rounds of draining the main looper plus a 20 ms sleep, about 2 s in all; it
        // returns once until() holds and never fails by itself, so the assertion after it reports
        // a timeout.
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); if (until()) return; Thread.sleep(20) }
    }

    @Test
    fun homeOpensWithBothTabsAndListsRecordings() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val videos = { (home.supportFragmentManager.findFragmentByTag("f0") as? RecordVideoFragment)?.videoListAdapter?.data }
        idle { videos()?.isNotEmpty() == true }
        assertTrue(home.supportFragmentManager.findFragmentByTag("f1") is RecordPictureFragment)
        // shot.jpg is in the store too, so this one-name list shows the tab reads videos only.
        assertEquals(listOf("clip.mp4"), videos()!!.map { it.name })
    }

    @Test
    fun appExitBroadcastClosesHome() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        app.sendBroadcast(Intent("app_exit"))
        idle { home.isFinishing }
        assertTrue(home.isFinishing)
    }
}
