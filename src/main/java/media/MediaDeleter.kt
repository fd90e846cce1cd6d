/*
 * setTrashed finds the media-store id for a path, flags the row as trashed on Android 11 and
 * later, and then records or removes that id in a Room table. loadVideos and loadImages read the
 * recorded ids and query the media store for those rows, trashed rows included. deleteUri removes
 * a row for good, together with its id. The Room database opens lazily and is rebuilt when a
 * different application context arrives.
 */
package media

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import androidx.room.Room
import com.fenvaro.screen.library.data.TrashDatabase
import com.fenvaro.screen.library.data.TrashMedia
import com.fenvaro.screen.library.mode.ImageInfo
import com.fenvaro.screen.library.mode.VideoInfo
import trash.TrashDao

/**
 * The recycle bin: the trash database holds the media-store ids of the recordings and screenshots
 * moved into the bin, so the bin lists only this app's items. From Android 11 the row is also
 * flagged as trashed in the media store (IS_TRASHED), which hides it from the home lists until it
 * is restored.
 */
object MediaDeleter {

    private val videoTable: Uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    private val imageTable: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    /**
     * database and owner are always set together inside trash.
     */
    private var database: TrashDatabase? = null
    private var owner: Context? = null

    /** Restore and the moves into the bin run on the main thread, as their callers do. */
    private fun trash(context: Context): TrashDao {
        val app = context.applicationContext
        if (owner !== app) {
            // Room refuses queries on the main thread unless allowMainThreadQueries is set.
            database = Room.databaseBuilder(app, TrashDatabase::class.java, "trash.db").allowMainThreadQueries().build()
            owner = app
        }
        // database is assigned whenever owner is, so the !! holds once the branch has run.
        return database!!.getTrashDao()
    }

    fun loadVideos(context: Context): List<VideoInfo> =
        queryTrashed(context, videoTable) { VideoInfo.create4Cursor(context, it) }

    fun loadImages(context: Context): List<ImageInfo> =
        queryTrashed(context, imageTable) { ImageInfo.fromCursor(context, it) }

    private fun args(selection: String, selectionArgs: Array<String>, sort: String? = null) = Bundle().apply {
        // On Android 11 and later the media store skips trashed rows unless MATCH_INCLUDE is
        // given; without it, the bin's own items would never be found.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_INCLUDE)
        putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
        putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs)
        sort?.let { putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, it) }
    }

    /** The rows of [table] whose ids are in the bin, newest first; every column is asked for. */
    private fun <T> queryTrashed(context: Context, table: Uri, read: (Cursor) -> T): List<T> {
        val ids = trash(context).getIds().map { it.toString() }
        val list = ArrayList<T>()
        // An empty bin returns at once, which also avoids an invalid empty IN () clause.
        if (ids.isEmpty()) return list
        // One placeholder per id: three ids give "_id IN (?, ?, ?)", with the ids passed as string
        // arguments.
        val selection = "${MediaStore.MediaColumns._ID} IN (${ids.joinToString { "?" }})"
        context.contentResolver.query(table, null, args(selection, ids.toTypedArray(), "${MediaStore.MediaColumns.DATE_MODIFIED} DESC"), null)?.use { cursor ->
            while (cursor.moveToNext()) list.add(read(cursor))
        }
        return list
    }

    /**
     * Moves the file at [path] into the bin ([trashed] true) or back out of it; [type] 1 is an
     * image, 2 a video. Returns false when no row has that path or the media store refuses the
     * change (a file this app does not own); the bin is then left as it was.
     */
    fun setTrashed(context: Context, path: String, type: Int, trashed: Boolean): Boolean {
        // Any type other than 1 is treated as a video.
        val table = if (type == 1) imageTable else videoTable
        // The path is matched against the DATA column. Trashed rows are included, so a path
        // already in the bin is still found when it is restored.
        val id = context.contentResolver.query(table, arrayOf(MediaStore.MediaColumns._ID),
            args("${MediaStore.MediaColumns.DATA} = ?", arrayOf(path)), null)?.use {
            if (it.moveToFirst()) it.getLong(0) else null
        } ?: return false
        // Below Android 11 the media store has no trash flag, so only the Room table changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val values = ContentValues().apply { put(MediaStore.MediaColumns.IS_TRASHED, if (trashed) 1 else 0) }
            try {
                context.contentResolver.update(ContentUris.withAppendedId(table, id), values, args("${MediaStore.MediaColumns._ID} = ?", arrayOf(id.toString())))
            } catch (e: SecurityException) {
                // Returning here, before the Room change, keeps the table in step with the
                // media-store flag.
                return false
            }
        }
        if (trashed) trash(context).insert(TrashMedia(id)) else trash(context).delete(id)
        return true
    }

    /** Deletes [uri] for good; a refused deletion is handed to [onSecurityError]. */
    fun deleteUri(context: Context, uri: Uri, onSecurityError: (SecurityException) -> Unit) {
        try {
            // The Room id is removed only when the delete did not throw. parseId needs a Uri that
            // ends in a numeric id and throws otherwise, and only SecurityException is caught
            // here.
            context.contentResolver.delete(uri, null, null)
            trash(context).delete(ContentUris.parseId(uri))
        } catch (e: SecurityException) {
            onSecurityError(e)
        }
    }
}
