/*
 * Checks how the screenshot and recording view models turn media-store rows into home-screen
 * lists, and how their selection behaves. Each test inserts rows into a fake provider registered
 * under the media-store authority and asks a view model to load. It then polls the model's
 * LiveData, draining the main looper, until a value appears. Images come back grouped under a
 * title per day and videos newest first. Selection is counted both through the view model and
 * through the shared image selection manager.
 */
package com.fenvaro.screen.ui.viewmodel

import android.app.Application
import android.content.ContentValues
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import app.player.ImageSelectionManager
import app.util2.SettingsManager
import com.fenvaro.screen.library.mode.ImageInfo
import com.fenvaro.screen.library.mode.MediaTitle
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

/** The home lists as their view models build them from the media store. */
@RunWith(RobolectricTestRunner::class)
class HomeListsTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Registered before any insert, so every media-store uri resolves to the fake provider.
        // SettingsManager is set up before any view model is built.
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        SettingsManager.init(app)
    }

    /**
     * Inserts one image or video row with the given name and modified time in seconds. The !!
     * fails the test at once if the provider returns no uri.
     */
    private fun add(video: Boolean, name: String, modified: Long): Uri = app.contentResolver.insert(
        if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, if (video) "video/mp4" else "image/jpeg")
            put(MediaStore.MediaColumns.RELATIVE_PATH, if (video) "Movies/Nuts Recorder/" else "DCIM/Nuts Recorder/")
            put(MediaStore.MediaColumns.DATA, "/sdcard/$name")
            put(MediaStore.MediaColumns.DATE_MODIFIED, modified)
            put(MediaStore.MediaColumns.SIZE, 100)
            put(MediaStore.Video.Media.DURATION, 3000)
            put(MediaStore.MediaColumns.WIDTH, 720)
            put(MediaStore.MediaColumns.HEIGHT, 1280)
        })!!

    /**
     * Polls up to 100 times, 20 ms apart, draining the main looper first in each round so posted
     * LiveData values land. Returns the first non-null read, and throws AssertionError if none
     * arrives.
     */
    private fun <T> await(read: () -> T?): T {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            read()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no value")
    }

    @Test
    fun screenshotsAreGroupedUnderOneHeaderPerDayNewestFirst() {
        // One day in seconds, the same unit used for DATE_MODIFIED here.
        val day = 24 * 3600L
        add(false, "a.jpg", 1_700_000_000L)
        add(false, "b.jpg", 1_700_000_000L + day)
        // c is 60 s after b, and a is a full day before b. The expected list therefore puts c and
        // b, newest first, under one header and a under another.
        add(false, "c.jpg", 1_700_000_000L + day + 60)
        val model = RecordPictureFragmentViewModel(app)
        model.loadData(app)
        val list = await { model.imageList.value }
        assertEquals(listOf("T", "c.jpg", "b.jpg", "T", "a.jpg"),
            list.map { if (it is MediaTitle) "T" else (it as ImageInfo).disPlayName })
    }

    @Test
    fun recordingsComeNewestFirstAndSelectionEndsWithSelectMode() {
        add(true, "old.mp4", 1_700_000_000L)
        add(true, "new.mp4", 1_700_000_500L)
        val model = RecordVideoFragmentViewModel(app)
        model.loadData(app)
        val list = await { model.videoList.value }
        assertEquals(listOf("new.mp4", "old.mp4"), list.map { it.name })

        model.setSelectionMode(true)
        // Selecting the newest row puts just its uri into getVideoUris.
        model.toggleVideoSelection(list[0])
        assertEquals(listOf(list[0].videoUri), model.getVideoUris())
        // Leaving select mode clears the count and also the item's own isSelected flag.
        model.setSelectionMode(false)
        assertEquals(0, model.getSelectedCount())
        assertTrue(!list[0].isSelected)
    }

    @Test
    fun selectAllPicksEveryScreenshotAndAgainClearsThem() {
        add(false, "a.jpg", 1_700_000_000L)
        add(false, "b.jpg", 1_700_000_100L)
        val model = RecordPictureFragmentViewModel(app)
        model.loadData(app)
        val images = await { model.imageList.value }.filterIsInstance<ImageInfo>()
        // The first call selects both images. The second call, with all of them already selected,
        // clears them, which is checked through the shared ImageSelectionManager.
        model.toggleSelectAll(images)
        assertEquals(2, model.getSelectedCount())
        model.toggleSelectAll(images)
        assertEquals(0, ImageSelectionManager.getSelectedCount())
    }
}
