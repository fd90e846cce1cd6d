/*
 * Keeps the media item being cast in a volatile field, and builds MediaBean values from local
 * files with MediaMetadataRetriever.
 */
package media

import android.content.Context
import android.media.MediaMetadataRetriever
import com.fenvaro.ui.cast.data.bean.MediaBean
import java.io.File

/** Holds the media of the cast. */
object CastMediaManager {
    @Volatile
    private var currentMediaBean: MediaBean? = null

    fun getCurrentMediaBean(): MediaBean? = currentMediaBean

    fun setCurrentMediaBean(mediaBean: MediaBean?) {
        currentMediaBean = mediaBean
    }

    /** Reads name, size, duration (ms) and artist of the file; null without a path. */
    fun createMediaBean(context: Context, path: String?): MediaBean? {
        if (path.isNullOrEmpty()) return null
        val file = File(path)
        var duration = 0L
        var artist: String? = null
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)
            // A missing or non-numeric duration also becomes 0.
            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
        } catch (e: RuntimeException) {
            // not a media file the platform can read: name and size only
        } finally {
            // Runs on every path, including failure, so the retriever's native resources are
            // always freed.
            retriever.release()
        }
        // The path doubles as the unique key, so the same file always gets the same key. A missing
        // file still yields a bean, with length 0.
        return MediaBean(file.name, artist, path, duration, file.length(), uniqueKey = path)
    }
}
