package device

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * Stand-in of the device's media store (authority "media") for tests: one SQLite table per
 * collection (video, images), rows addressed as content://media/external/<collection>/media/<id>,
 * and a file behind each row for openFile.
 */
class FakeMediaStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private val columns = listOf(
        "_display_name TEXT", "mime_type TEXT", "relative_path TEXT", "_data TEXT", "resolution TEXT",
        "is_pending INTEGER DEFAULT 0", "duration INTEGER DEFAULT 0", "_size INTEGER DEFAULT 0",
        "date_modified INTEGER DEFAULT 0", "width INTEGER DEFAULT 0", "height INTEGER DEFAULT 0", "title TEXT"
    )

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        for (table in listOf("video", "images")) {
            db.execSQL("CREATE TABLE $table (_id INTEGER PRIMARY KEY AUTOINCREMENT, ${columns.joinToString()})")
        }
        return true
    }

    private fun table(uri: Uri) = uri.pathSegments[1]

    private fun where(uri: Uri, selection: String?): String? {
        val id = uri.pathSegments.getOrNull(3) ?: return selection
        return "_id = $id" + (selection?.let { " AND ($it)" } ?: "")
    }

    /** Like the device's store, a row without a path gets one from its folder and name, and its type from the name. */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values)
        if (!row.containsKey("mime_type")) row.put("mime_type", java.net.URLConnection.guessContentTypeFromName(row.getAsString("_display_name")))
        if (!row.containsKey("_data")) {
            row.put("_data", File(Environment.getExternalStorageDirectory(), (row.getAsString("relative_path") ?: "") + row.getAsString("_display_name")).path)
        }
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, row))
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        db.query(table(uri), projection?.map { it }?.toTypedArray(), where(uri, selection), args, null, null, sort)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int =
        db.update(table(uri), values, where(uri, selection), args)

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int =
        db.delete(table(uri), where(uri, selection), args)

    override fun getType(uri: Uri): String? = null

    fun file(uri: Uri): File = File(context!!.cacheDir, "media-" + uri.pathSegments.joinToString("-"))

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
}
