/*
 * An in-memory media provider for Robolectric tests, registered under the media authority: install
 * sets it up, add seeds rows, and the app's resolver calls reach query, insert, update, delete,
 * call and openFile. Every call takes its table from the uri's second path segment. Each one
 * builds its WHERE clause through where, which adds a row id taken from the fourth segment and a
 * trash filter. call records the uris of a delete or trash request in request, and confirmDelete
 * later deletes them as the user's consent would. The file behind each row lives in the cache
 * directory, named from the uri's path segments.
 */
package device

import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import java.io.File

/**
 * Stand-in of the device's media store (authority "media") for tests: one SQLite table per
 * collection (video, images, audio), rows addressed as content://media/external/<collection>/media/<id>,
 * a file behind each row for openFile, a trash flag that plain queries leave out (the trash match
 * of query arguments), and the system's delete and trash requests (a pending intent whose uris are
 * kept in [request]).
 */
class FakeMediaStore : ContentProvider() {
    /**
     * A row as rows reports it: image is true for rows of the images table, and trashed mirrors
     * is_trashed.
     */
    class Row(val id: Long, val image: Boolean, val trashed: Boolean)

    private lateinit var db: SQLiteDatabase
    /**
     * These columns are shared by all three tables; the defaults let add and insert leave out
     * numbers they do not set.
     */
    private val columns = listOf(
        "_display_name TEXT", "mime_type TEXT", "relative_path TEXT", "_data TEXT", "resolution TEXT",
        "is_pending INTEGER DEFAULT 0", "duration INTEGER DEFAULT 0", "_size INTEGER DEFAULT 0",
        "date_modified INTEGER DEFAULT 0", "width INTEGER DEFAULT 0", "height INTEGER DEFAULT 0", "title TEXT",
        "is_trashed INTEGER DEFAULT 0", "date_added INTEGER DEFAULT 0"
    )

    override fun onCreate(): Boolean {
        // A null path gives an in-memory database, so each install starts with empty tables.
        db = SQLiteDatabase.create(null)
        for (table in listOf("video", "images", "audio")) {
            db.execSQL("CREATE TABLE $table (_id INTEGER PRIMARY KEY AUTOINCREMENT, ${columns.joinToString()})")
        }
        return true
    }

    /** A recording (Movies/Nuts Recorder) or screenshot (DCIM/Nuts Recorder) row; returns its path. */
    fun add(id: Long, image: Boolean, trashed: Boolean = false): String {
        val folder = if (image) "DCIM/Nuts Recorder/" else "Movies/Nuts Recorder/"
        val name = if (image) "img$id.jpg" else "vid$id.mp4"
        // The public directory comes from the folder's first segment; for example, a video with id
        // 3 is named vid3.mp4 under the Movies directory.
        val path = File(Environment.getExternalStoragePublicDirectory(folder.substringBefore('/')), "Nuts Recorder/$name").path
        db.insertOrThrow(if (image) "images" else "video", null, ContentValues().apply {
            put("_id", id); put("_display_name", name); put("title", name); put("relative_path", folder)
            put("_data", path); put("mime_type", if (image) "image/jpeg" else "video/mp4")
            put("_size", 10); put("width", 320); put("height", 640); put("duration", 5000)
            // date_modified falls as the id grows (id 1 gives 99, id 3 gives 97), so sorting
            // newest first lists lower ids first.
            put("date_modified", 100L - id); put("is_trashed", if (trashed) 1 else 0)
        })
        return path
    }

    /**
     * Reads the images table, then the video table, each ordered by id. The tables are read
     * directly, so trashed rows are included; audio rows are not.
     */
    val rows: List<Row>
        get() = listOf("images", "video").flatMap { table ->
            db.rawQuery("SELECT _id, is_trashed FROM $table ORDER BY _id", null).use { c ->
                generateSequence { if (c.moveToNext()) Row(c.getLong(0), table == "images", c.getInt(1) == 1) else null }.toList()
            }
        }

    /** Stands for the user's answer on the system's delete screen: deletes the requested rows. */
    fun confirmDelete() = request!!.forEach { delete(it, null, null) }

    private fun table(uri: Uri) = uri.pathSegments[1]

    private fun where(uri: Uri, args: Bundle?): Pair<String, Array<String>?> {
        // A bundle without the trash key excludes trashed rows; only a null bundle, such as update
        // with null extras, matches every row.
        val match = args?.getInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_EXCLUDE) ?: MediaStore.MATCH_INCLUDE
        val parts = listOfNotNull(
            args?.getString(ContentResolver.QUERY_ARG_SQL_SELECTION)?.let { "($it)" },
            uri.pathSegments.getOrNull(3)?.let { "_id = $it" },
            when (match) { MediaStore.MATCH_ONLY -> "is_trashed = 1"; MediaStore.MATCH_EXCLUDE -> "is_trashed = 0"; else -> null })
        // With no conditions the clause is "1", which matches all rows. The caller's selection
        // sits in parentheses so that its ORs stay inside the AND.
        return Pair(parts.joinToString(" AND ").ifEmpty { "1" }, args?.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS))
    }

    /**
     * Turns selection-style arguments into a query-args bundle, so both overloads share where.
     */
    private fun bundle(selection: String?, args: Array<out String>?) = Bundle().apply {
        putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
        putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, args?.map { it }?.toTypedArray())
    }

    /** Like the device's store, a row without a path gets one from its folder and name, and its type from the name. */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values)
        // When the caller gives no type, the MIME type is guessed from the display name's
        // extension.
        if (!row.containsKey("mime_type")) row.put("mime_type", java.net.URLConnection.guessContentTypeFromName(row.getAsString("_display_name")))
        if (!row.containsKey("_data")) {
            // The path is external storage plus relative_path plus display name; a missing
            // relative_path counts as empty.
            row.put("_data", File(Environment.getExternalStorageDirectory(), (row.getAsString("relative_path") ?: "") + row.getAsString("_display_name")).path)
        }
        // Returns the collection uri with the new id appended, which where later reads as the
        // fourth segment.
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, row))
    }

    override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, signal: CancellationSignal?): Cursor {
        // A null bundle becomes an empty one, so plain queries still leave trashed rows out.
        val (selection, args) = where(uri, queryArgs ?: Bundle())
        return db.query(table(uri), projection, selection, args, null, null, queryArgs?.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER))
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        query(uri, projection?.map { it }?.toTypedArray(), bundle(selection, args).apply { putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sort) }, null)

    override fun update(uri: Uri, values: ContentValues?, extras: Bundle?): Int {
        val (selection, args) = where(uri, extras)
        return db.update(table(uri), values, selection, args)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int =
        update(uri, values, bundle(selection, args))

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        // Delete always sets MATCH_INCLUDE, so trashed and untrashed rows are removed alike.
        val (where, whereArgs) = where(uri, bundle(selection, args).apply { putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_INCLUDE) })
        return db.delete(table(uri), where, whereArgs)
    }

    /** Uris of the last delete or trash request (the system's confirmation screen is a pending intent here). */
    var request: List<Uri>? = null

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        // Takes the first ClipData among the extras under any key; firstNotNullOf throws when
        // there is none.
        val clip = extras!!.keySet().firstNotNullOf { extras.getParcelable(it, ClipData::class.java) }
        request = (0 until clip.itemCount).map { clip.getItemAt(it).uri }
        // The answer is a pending intent whose action is the method name, returned under the key
        // "result".
        val confirm = PendingIntent.getActivity(context, 0, Intent(method), PendingIntent.FLAG_IMMUTABLE)
        return Bundle().apply { putParcelable("result", confirm) }
    }

    override fun getType(uri: Uri): String? = null

    fun file(uri: Uri): File = File(context!!.cacheDir, "media-" + uri.pathSegments.joinToString("-"))

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    companion object {
        // Registers the provider with Robolectric under MediaStore.AUTHORITY, so the app's
        // ContentResolver calls reach this instance.
        fun install(): FakeMediaStore = Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
    }
}
