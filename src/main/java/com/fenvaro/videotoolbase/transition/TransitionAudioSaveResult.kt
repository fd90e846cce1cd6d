/*
 * Receives the outcome of a media save and reports it to the callback. The callback gets null when
 * no Uri was produced; otherwise it gets a new MediaItem built from the joined path, mime type,
 * Uri, id, stored duration value and size.
 */
package com.fenvaro.videotoolbase.transition

import android.net.Uri
import com.fenvaro.videotoolbase.data.MediaItem
import log.LogUtil

internal class TransitionAudioSaveResult(
    private val callback: (MediaItem?) -> Unit,
    private val directory: String,
    private val relativePath: String,
    private val extension: String,
    private val originalDuration: Long
) :
   (String, Uri?, String, Long, Long, Int) -> Unit {
    fun onSaveResult(
        newTitle: String,
        uri: Uri?,
        mime: String,
        id: Long,
        size: Long,
        i: Int
    ) {
        // A null Uri is the only failure signal checked; the other arguments are then not used.
        if (uri == null) {
            callback(null)
        } else {
            // Example: directory "/root", relativePath "Music", newTitle "a" and extension "mp3"
            // give "/root/Music/a.mp3".
            val path =
                "$directory/${relativePath}/${newTitle}.${extension}"
            LogUtil.debug("MediaTransitionHelper", "save media success ${path}")
            callback(
                MediaItem(
                    path,
                    mime,
                    uri,
                    id,
                    originalDuration,
                    size,
                    1
                )
            )
        }

    }

    /**
     * Function-type entry point used by MediaSaveHelper; it forwards its six arguments unchanged
     * to onSaveResult.
     */
    override fun invoke(
        newTitle: String,
        uri: Uri?,
        mime: String,
        id: Long,
        size: Long,
        i: Int,
    ) {
        onSaveResult(
            newTitle,
            uri,
            mime,
            id,
            size,
            i
        )
    }
}
