package com.fenvaro.screen.ui

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.Robolectric

/**
 * The "media" provider the home screens read through RecordVideoLoader: rows kept in memory per
 * collection, answered with the projection asked for; delete and update act on one row by id.
 */
class FakeMediaStore : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val cols = projection ?: arrayOf(MediaStore.MediaColumns._ID)
        val cursor = MatrixCursor(cols)
        rowsOf(uri).forEach { row -> cursor.addRow(cols.map { row[it] }) }
        return cursor
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val rows = rowsOf(uri)
        rows.forEach { table(uri).remove(it) }
        return rows.size
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val rows = rowsOf(uri)
        rows.forEach { row -> values?.keySet()?.forEach { row[it] = values.get(it) } }
        return rows.size
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    private fun table(uri: Uri) = if (uri.pathSegments.contains("video")) videos else images

    private fun rowsOf(uri: Uri): List<MutableMap<String, Any?>> {
        val id = uri.lastPathSegment?.toLongOrNull()
        return table(uri).filter { id == null || it[MediaStore.MediaColumns._ID] == id }
    }

    companion object {
        val videos = mutableListOf<MutableMap<String, Any?>>()
        val images = mutableListOf<MutableMap<String, Any?>>()

        fun install() {
            videos.clear()
            images.clear()
            Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        }

        /** A recording under Movies/Nuts Recorder; returns its content uri. */
        fun addVideo(id: Long, name: String, duration: Long = 5000, modified: Long = 1_700_000_000L + id): Uri {
            videos.add(mutableMapOf(
                MediaStore.MediaColumns._ID to id, MediaStore.MediaColumns.DISPLAY_NAME to name,
                MediaStore.MediaColumns.MIME_TYPE to "video/mp4", MediaStore.MediaColumns.SIZE to 2048L,
                MediaStore.Video.Media.DURATION to duration, MediaStore.MediaColumns.DATE_MODIFIED to modified,
                MediaStore.Video.Media.WIDTH to 720, MediaStore.Video.Media.HEIGHT to 1280,
                MediaStore.MediaColumns.RELATIVE_PATH to "Movies/Nuts Recorder/",
                MediaStore.MediaColumns.DATA to "/sdcard/Movies/Nuts Recorder/$name",
                MediaStore.MediaColumns.TITLE to name.substringBeforeLast('.')))
            return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)
        }

        /** A screenshot under DCIM/Nuts Recorder; returns its content uri. */
        fun addImage(id: Long, name: String, modified: Long = 1_700_000_000L + id): Uri {
            images.add(mutableMapOf(
                MediaStore.MediaColumns._ID to id, MediaStore.MediaColumns.DISPLAY_NAME to name,
                MediaStore.MediaColumns.MIME_TYPE to "image/jpeg", MediaStore.MediaColumns.SIZE to 1024L,
                MediaStore.MediaColumns.DATE_MODIFIED to modified,
                MediaStore.Images.Media.WIDTH to "1080", MediaStore.Images.Media.HEIGHT to "1920",
                MediaStore.MediaColumns.RELATIVE_PATH to "DCIM/Nuts Recorder/",
                MediaStore.MediaColumns.DATA to "/sdcard/DCIM/Nuts Recorder/$name"))
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
        }
    }
}
