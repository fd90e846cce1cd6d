package media

import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.provider.MediaStore
import org.robolectric.Robolectric

/**
 * The device's media store for tests (Robolectric has none): image and video rows with a trash
 * flag, answering the trash queries, the by-path trash update and deletes by item uri.
 */
class FakeMediaStore : ContentProvider() {
    class Row(val id: Long, val image: Boolean, val path: String, var trashed: Boolean)

    val rows = ArrayList<Row>()

    fun add(id: Long, image: Boolean, trashed: Boolean) =
        rows.add(Row(id, image, "/sdcard/${if (image) "img" else "vid"}$id.${if (image) "jpg" else "mp4"}", trashed))

    override fun onCreate() = true

    private fun isImage(uri: Uri) = uri.pathSegments.contains("images")

    override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, signal: CancellationSignal?): Cursor {
        val match = queryArgs?.getInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_EXCLUDE)
        val cursor = MatrixCursor(COLUMNS)
        rows.filter { it.image == isImage(uri) }
            .filter { match == MediaStore.MATCH_INCLUDE || it.trashed == (match == MediaStore.MATCH_ONLY) }
            .forEach { cursor.addRow(arrayOf(it.id, "m${it.id}", if (it.image) "image/jpeg" else "video/mp4", 10L, 320, 640, it.path, "m${it.id}", 100L - it.id, 5000L, if (it.trashed) 1 else 0)) }
        return cursor
    }

    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = query(uri, p, null as Bundle?, null)

    override fun update(uri: Uri, values: ContentValues?, extras: Bundle?): Int {
        val path = extras?.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS)?.get(0)
        val hit = rows.filter { it.image == isImage(uri) && it.path == path }
        hit.forEach { it.trashed = values!!.getAsInteger(MediaStore.MediaColumns.IS_TRASHED) == 1 }
        return hit.size
    }

    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    override fun delete(uri: Uri, s: String?, a: Array<String>?): Int {
        val id = uri.lastPathSegment!!.toLong()
        return if (rows.removeIf { it.id == id && it.image == isImage(uri) }) 1 else 0
    }

    /** Uris of the last delete request (the system's confirmation screen is a pending intent here). */
    var deleteRequest: List<Uri>? = null

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val clip = extras!!.keySet().firstNotNullOf { extras.getParcelable(it, ClipData::class.java) }
        deleteRequest = (0 until clip.itemCount).map { clip.getItemAt(it).uri }
        val confirm = PendingIntent.getActivity(context, 0, Intent("confirm_delete"), PendingIntent.FLAG_IMMUTABLE)
        return Bundle().apply { putParcelable("result", confirm) }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    companion object {
        private val COLUMNS = arrayOf(
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT,
            MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.Video.Media.DURATION, MediaStore.MediaColumns.IS_TRASHED,
        )

        fun install(): FakeMediaStore = Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
    }
}
