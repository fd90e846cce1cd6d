/*
 * Exercises the recycle bin view model against a fake media store whose rows carry a trashed flag.
 * Setup trashes three of four rows through MediaDeleter and adds a fifth row that is already
 * trashed. Loading must show only the rows MediaDeleter trashed, with images under their header
 * first and videos after. The selection then feeds restore, which clears the flag and empties the
 * selection. It also feeds the two delete calls, which hand a list of uris to a callback. Actual
 * removal goes through MediaDeleter.deleteUri, which passes a SecurityException to the caller's
 * handler.
 */
package com.fenvaro.screen.ui.viewmodel

import android.net.Uri
import android.os.Looper
import com.fenvaro.screen.library.mode.ImageInfo
import com.fenvaro.screen.library.mode.MediaItem
import com.fenvaro.screen.library.mode.MediaTitle
import com.fenvaro.screen.library.mode.VideoInfo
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The recycle bin's data: the trash database's images then videos, restore, and the uris handed on for deleting for good. */
@RunWith(RobolectricTestRunner::class)
class RecycleBinViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var store: FakeMediaStore
    private lateinit var viewModel: RecycleBinViewModel

    @Before
    fun setUp() {
        // Keeps the installed fake store so tests can read its rows directly.
        store = FakeMediaStore.install()
        // Three screenshots and a recording; all but screenshot 3 are moved into the bin, and a
        // row trashed by another app (5) stays out of it.
        for ((id, image) in listOf(1L to true, 2L to true, 3L to true, 4L to false)) {
            val path = store.add(id, image)
            // Passes 1 for an image and 2 for a video, and each call must report success.
            if (id != 3L) assertTrue(MediaDeleter.setTrashed(app, path, if (image) 1 else 2, true))
        }
        store.add(5, image = false, trashed = true)
        viewModel = RecycleBinViewModel(app)
    }

    @After
    fun tearDown() = SelectedMediaManager.clear()

    private fun load(): List<MediaItem> {
        // Resetting to null first lets the loop tell a fresh load from the previous one.
        viewModel.mediaList.value = null
        viewModel.loadData(app)
        val end = System.currentTimeMillis() + 5000
        // Waits up to 5 s of real time, idling the main looper every 10 ms so the posted result is
        // delivered. The !! then fails the test if nothing came.
        while (viewModel.mediaList.value == null && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return viewModel.mediaList.value!!
    }

    @Test
    fun trashedImagesComeFirstAndRestoreTakesTheSelectionOut() {
        val list = load()
        // Each title carries the count of its section: two trashed screenshots and one trashed
        // video. Row 5 and screenshot 3 are absent.
        assertEquals(listOf("Screenshots (2)", "Videos (1)"), list.filterIsInstance<MediaTitle>().map { it.getTitle() })
        assertTrue(list[0] is MediaTitle)
        // The layout is header, image 1, image 2, header, video 4, so indices 1 and 2 are images
        // and index 4 is the video.
        assertEquals(listOf(1L, 2L), list.subList(1, 3).map { (it as ImageInfo).id })
        assertEquals(4L, (list[4] as VideoInfo).id)

        viewModel.setSelectionMode(true)
        // Selects image 1 and video 4.
        viewModel.toggleSelection(list[1])
        viewModel.toggleSelection(list[4])
        assertEquals(2, viewModel.getSelectedCount())
        assertFalse(viewModel.isAllSelected())
        var restored = false
        // The callback has run by the time restoreSelected returns, since restored is checked
        // straight after.
        viewModel.restoreSelected(app) { restored = true }
        assertTrue(restored)
        assertEquals(0, viewModel.getSelectedCount())
        // Only the selected rows lose the trashed flag. Row 3 was never trashed, so it is left out
        // of the check.
        assertEquals(listOf(1L, 4L), store.rows.filter { !it.trashed && it.id != 3L }.map { it.id })

        val left = load()
        assertEquals(listOf("Screenshots (1)"), left.filterIsInstance<MediaTitle>().map { it.getTitle() })
        // Read from the companion after the reload. With video 4 restored, it is 0.
        assertEquals(0, RecycleBinViewModel.videoCount)
    }

    @Test
    fun deletingHandsOnTheSelectedOrEveryUri() {
        val list = load()
        // Selecting the whole list, headers included, counts as all selected. Deselecting image 2
        // then leaves image 1 and video 4.
        viewModel.setSelectedItems(list)
        assertTrue(viewModel.isAllSelected())
        viewModel.toggleSelection(list[2])
        var selected: List<Uri> = emptyList()
        // The callback given to deleteAll receives just the two selected uris, image 1's first,
        // then video 4's.
        viewModel.deleteAll { selected = it }
        assertEquals(listOf((list[1] as ImageInfo).imageUri, (list[4] as VideoInfo).videoUri), selected)

        var all: List<Uri> = emptyList()
        // This callback receives all three trashed uris, and the list is emptied.
        viewModel.deleteSelected { all = it }
        assertEquals(3, all.size)
        assertTrue(viewModel.mediaList.value!!.isEmpty())

        // deleteUri removes the row. The handler rethrows, so any SecurityException fails the
        // test.
        MediaDeleter.deleteUri(app, all[0]) { throw it }
        assertFalse(store.rows.any { it.id == 1L })
    }

    @Test
    fun refusedDeletionGoesToTheSecurityHandler() {
        var handled: SecurityException? = null
        val uri = Uri.parse("content://refusing/1")
        // Registered so that a uri with authority refusing resolves to this provider.
        org.robolectric.Robolectric.setupContentProvider(Refusing::class.java, "refusing")
        MediaDeleter.deleteUri(app, uri) { handled = it }
        // The handler receives the provider's own exception, message included.
        assertEquals("not the owner", handled?.message)
    }

    /**
     * A provider whose delete always throws SecurityException; every other operation returns null
     * or 0.
     */
    class Refusing : android.content.ContentProvider() {
        override fun onCreate() = true
        override fun delete(uri: Uri, s: String?, a: Array<String>?): Int = throw SecurityException("not the owner")
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: android.content.ContentValues?): Uri? = null
        override fun update(u: Uri, v: android.content.ContentValues?, s: String?, a: Array<String>?) = 0
    }
}
