/*
 * Turns a picked Uri into a local file path. A file Uri returns its own path; any other Uri is
 * copied into the cache's cast folder, and the path of that copy is returned.
 */
package helper

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

object PathUtils {
    /**
     * The file of a picked Uri: a file Uri's path, or a copy in the cache of the content, which
     * the media server can serve.
     */
    fun getPath(context: Context, uri: Uri?): String? {
        if (uri == null) return null
        if (uri.scheme == "file") return uri.path
        return try {
            val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            } ?: uri.lastPathSegment ?: "media"
            // File(name).name keeps only the last segment of the name, so the copy always lands
            // directly in the cast folder. An earlier copy with the same name is overwritten.
            val copy = File(File(context.cacheDir, "cast").apply { mkdirs() }, File(name).name)
            context.contentResolver.openInputStream(uri)?.use { input ->
                copy.outputStream().use { input.copyTo(it) }
            } ?: return null
            copy.path
        } catch (e: Exception) {
            null
        }
    }
}
