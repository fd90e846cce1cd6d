package com.fenvaro.videotoolbase.data

import android.content.ContentResolver
import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
import util.VideoSize

/** Media store queries and changes of the tools. */
object MediaHelper {
    /** Renames the file of [uri] to [newFileName] (with its extension); throws SecurityException when the app may not. */
    fun renameFile(cr: ContentResolver, uri: Uri, path: String, volumeName: String?, mediaId: Long, newFileName: String) {
        val values = android.content.ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, newFileName) }
        cr.update(uri, values, null, null)
        val file = java.io.File(path)
        if (file.exists()) file.renameTo(java.io.File(file.parentFile, newFileName))
    }

    /** Deletes the entry [uri] ([contentId]) and its file; throws SecurityException when the app may not. */
    fun deleteFile(cr: ContentResolver, uri: Uri, contentId: Long) {
        cr.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { c ->
            if (c.moveToFirst()) c.getString(0)?.let { java.io.File(it).delete() }
        }
        cr.delete(uri, null, null)
    }

    fun deleteFiles(cr: ContentResolver, uris: List<Uri>, ids: List<Long>) {
        uris.forEachIndexed { i, uri -> deleteFile(cr, uri, ids[i]) }
    }

    /** The items of [contentUri] (audio, video or images) matching [selection], newest first; null when the query fails. */
    fun queryMedia(cr: ContentResolver, contentUri: Uri, selection: String?): List<MediaItem>? {
        val columns = arrayOf(
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.DURATION, MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT
        )
        val cursor = runCatching { cr.query(contentUri, columns, selection, null, MediaStore.MediaColumns.DATE_ADDED + " DESC") }.getOrNull()
            ?: return null
        return cursor.use { c ->
            val list = mutableListOf<MediaItem>()
            while (c.moveToNext()) {
                val id = c.getLong(0)
                val path = c.getString(1) ?: continue
                val mime = c.getString(2).orEmpty()
                // A uri of one item already ends in its id.
                val uri = if (contentUri.lastPathSegment == id.toString()) contentUri else ContentUris.withAppendedId(contentUri, id)
                val duration = c.getLong(3)
                val created = c.getLong(4) * 1000
                val size = c.getLong(5)
                val item = when {
                    mime.startsWith("video") -> VideoItem(path, mime, uri, duration, created, size, (created / 1000).toInt(), VideoSize(c.getInt(6), c.getInt(7)))
                    mime.startsWith("image") -> ImageItem(path, mime, uri, VideoSize(c.getInt(6), c.getInt(7)), (created / 1000).toInt(), created, size)
                    else -> MediaItem(path, mime, uri, duration, created, size, 1)
                }
                list += item.apply { mediaId = id }
            }
            list
        }
    }
}
