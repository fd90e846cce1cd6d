package media

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import com.fenvaro.screen.library.mode.ImageInfo
import com.fenvaro.screen.library.mode.VideoInfo

/**
 * The recycle bin over the media store's own trash (IS_TRASHED): lists the trashed videos and
 * images, moves a file into or out of the trash by its path, and deletes a file for good. The
 * media store has a trash from Android 11; before it the bin is empty.
 */
object MediaDeleter {

    private val videoTable: Uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    private val imageTable: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

    fun loadVideos(context: Context): List<VideoInfo> =
        queryTrashed(context, videoTable) { VideoInfo.create4Cursor(context, it) }

    fun loadImages(context: Context): List<ImageInfo> =
        queryTrashed(context, imageTable) { ImageInfo.fromCursor(context, it) }

    /** Every column is asked for, as the row readers take the duration and size beside the path. */
    private fun <T> queryTrashed(context: Context, table: Uri, read: (Cursor) -> T): List<T> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyList()
        val args = Bundle().apply {
            putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_ONLY)
            putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, "${MediaStore.MediaColumns.DATE_MODIFIED} DESC")
        }
        val list = ArrayList<T>()
        context.contentResolver.query(table, null, args, null)?.use { cursor ->
            while (cursor.moveToNext()) list.add(read(cursor))
        }
        return list
    }

    /**
     * Moves the file at [path] into the trash ([trashed] true) or back out of it; [type] 1 is an
     * image, 2 a video. Returns whether a row changed.
     */
    fun deleteFile(context: Context, path: String, type: Int, trashed: Boolean): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        val args = Bundle().apply {
            putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_INCLUDE)
            putString(ContentResolver.QUERY_ARG_SQL_SELECTION, "${MediaStore.MediaColumns.DATA} = ?")
            putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, arrayOf(path))
        }
        val values = ContentValues().apply { put(MediaStore.MediaColumns.IS_TRASHED, if (trashed) 1 else 0) }
        return context.contentResolver.update(if (type == 1) imageTable else videoTable, values, args) > 0
    }

    /** Deletes [uri] for good; a refused deletion is handed to [onSecurityError]. */
    fun deleteUri(context: Context, uri: Uri, onSecurityError: (SecurityException) -> Unit) {
        try {
            context.contentResolver.delete(uri, null, null)
        } catch (e: SecurityException) {
            onSecurityError(e)
        }
    }
}
