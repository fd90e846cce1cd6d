package com.fenvaro.audiotool.commonlib.utils

import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import ffmpeg.FFmpegRunner
import java.io.File

/** Registers a written result file in the shared media store. */
object MediaSaveHelper {
    private val mimes = mapOf(
        "mp4" to "video/mp4", "mkv" to "video/x-matroska", "mov" to "video/quicktime", "avi" to "video/x-msvideo",
        "mp3" to "audio/mpeg", "m4a" to "audio/mp4", "aac" to "audio/aac", "wav" to "audio/x-wav",
        "flac" to "audio/flac", "ogg" to "audio/ogg", "gif" to "image/gif", "png" to "image/png", "jpg" to "image/jpeg"
    )

    fun mimeOf(extension: String): String = mimes[extension.lowercase()]
        ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream"

    /**
     * Adds `<rootPath>/<subFolder>/<title>.<extension>` to the media store as [displayName]'s entry;
     * [fillValues] may add columns. [onResult] gets (title, uri or null when the file is missing or
     * the insert failed, mime, the written file's duration ms, size, date added in s).
     */
    fun saveMedia(
        cr: ContentResolver, displayName: String, rootPath: String, subFolder: String, title: String, timeMillis: Long,
        extension: String, fillValues: (ContentValues) -> Unit,
        onResult: (String, Uri?, String, Long, Long, Int) -> Unit
    ) {
        val file = File(rootPath + File.separator + subFolder + File.separator + title + "." + extension)
        val mime = mimeOf(extension)
        val dateToken = (timeMillis / 1000).toInt()
        // The written file's own length and picture size; [fillValues] only adds what is missing.
        val (length, width, height) = FFmpegRunner.info(file.path)
        val values = ContentValues().apply {
            if (length > 0 && !mime.startsWith("image")) put(MediaStore.MediaColumns.DURATION, length)
            if (width > 0 && !mime.startsWith("audio")) {
                put(MediaStore.MediaColumns.WIDTH, width.toInt())
                put(MediaStore.MediaColumns.HEIGHT, height.toInt())
            }
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.TITLE, title)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.SIZE, file.length())
            put(MediaStore.MediaColumns.DATE_ADDED, dateToken)
            put(MediaStore.MediaColumns.DATE_MODIFIED, dateToken)
            // From Android 10 the store finds the file by folder and name; before, by its path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put(MediaStore.MediaColumns.RELATIVE_PATH, subFolder)
            else put(MediaStore.MediaColumns.DATA, file.path)
        }
        fillValues(values)
        val collection = when {
            mime.startsWith("video") -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            mime.startsWith("audio") -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            else -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        val uri = if (file.length() > 0) runCatching { insert(cr, collection, values, file) }.getOrNull() else null
        onResult(title, uri, mime, if (length > 0) length else values.getAsLong(MediaStore.MediaColumns.DURATION) ?: 0L, file.length(), dateToken)
    }

    /**
     * From Android 10 the store makes the file of a new entry itself (a name it already holds gets
     * another): the written file steps aside, the pending entry takes its name and its content,
     * then the entry is finished.
     */
    private fun insert(cr: ContentResolver, collection: Uri, values: ContentValues, file: File): Uri? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return cr.insert(collection, values)
        val written = File(file.parentFile, "." + file.name + ".part")
        if (!file.renameTo(written)) return null
        try {
            values.put(MediaStore.MediaColumns.IS_PENDING, 1)
            val uri = cr.insert(collection, values) ?: return null
            cr.openOutputStream(uri)?.use { out -> written.inputStream().use { it.copyTo(out) } }
            cr.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            return uri
        } finally {
            if (!file.exists()) written.renameTo(file) else written.delete()
        }
    }
}
