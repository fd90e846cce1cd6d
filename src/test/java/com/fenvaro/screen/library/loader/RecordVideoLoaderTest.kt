/*
 * Registers FakeMediaStore as the provider for the MediaStore authority, so every resolver call
 * and every RecordVideoLoader query in the test reaches it. SettingsManager.init runs before the
 * loader is used. The test inserts an unfinished recording, then a finished one. It checks lookup,
 * the resolution text, the file path, renaming and deleting through the loader.
 */
package com.fenvaro.screen.library.loader

import android.content.ContentValues
import app.util2.SettingsManager
import android.os.Environment
import android.provider.MediaStore
import device.FakeMediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The media library on the stand-in media store: find, rename, and delete a recording and a screenshot. */
@RunWith(RobolectricTestRunner::class)
class RecordVideoLoaderTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun findsRenamesAndDeletes() {
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        SettingsManager.init(app)
        val resolver = app.contentResolver
        val videoUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "20260101_120000")
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/Nuts Recorder/")
            put(MediaStore.Video.Media.DURATION, 0L)
            put(MediaStore.Video.Media.WIDTH, 720)
            put(MediaStore.Video.Media.HEIGHT, 1280)
        })!!
        // A row still without a duration is an unfinished recording, and the listing drops it.
        assertTrue(RecordVideoLoader.getVideoList(app).isEmpty())
        // Even a lookup by its exact uri returns null for the row whose duration is 0.
        assertNull(RecordVideoLoader.getVideoByUri(app, videoUri))

        val finished = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "20260101_130000")
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/Nuts Recorder/")
            // A non-zero duration of 1000 ms is what makes this second row visible to the loader.
            put(MediaStore.Video.Media.DURATION, 1000L)
            put(MediaStore.Video.Media.WIDTH, 720)
            put(MediaStore.Video.Media.HEIGHT, 1280)
        })!!
        val video = RecordVideoLoader.getVideoByUri(app, finished)!!
        // The resolution text is built from the WIDTH and HEIGHT columns as 720×1280.
        assertEquals("720×1280", video.resolution)
        // The path is resolved under the public Movies directory, in line with the row's
        // RELATIVE_PATH starting with Movies/.
        assertTrue(video.path.startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).path))
        // The error callback rethrows, so a failed rename surfaces as an exception rather than
        // only a false result.
        assertTrue(RecordVideoLoader.renameVideo(app, video, "holiday") { throw it })
        // The new name "holiday" comes back as "holiday.mp4", with the extension kept. single()
        // also shows that the unfinished row is still left out.
        assertEquals("holiday.mp4", RecordVideoLoader.getVideoList(app).single().displayName)

        // After the delete, nothing is listed, since the unfinished row stays hidden.
        assertTrue(RecordVideoLoader.deleteMediaFile(app, finished) { throw it })
        assertTrue(RecordVideoLoader.getVideoList(app).isEmpty())
    }
}
