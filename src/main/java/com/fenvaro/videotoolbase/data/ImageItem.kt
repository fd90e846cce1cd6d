/*
 * A picture media item that passes duration 0 and kind 2 to MediaItem and adds two trim fields
 * that copies carry over.
 */
package com.fenvaro.videotoolbase.data

import android.net.Uri
import util.VideoSize

/** A picture result (an animated GIF has a duration). */
class ImageItem(
    path: String, mime: String, uri: Uri,
    val videoSize: VideoSize,
    val dateToken: Int,
    createTime: Long, size: Long,
) : MediaItem(path, mime, uri, 0, createTime, size, 2) {
    var trimEnd = 0L
    var totalDuration = 0L

    fun resolution() = videoSize

    override fun deepCopy(): ImageItem =
        ImageItem(path, mime, uri, videoSize, dateToken, createTime, size).also {
            it.duration = duration
            // Copies the shared fields, and then trimEnd and totalDuration.
            it.copyFrom(this)
        }

    override fun copyFrom(other: MediaItem) {
        super.copyFrom(other)
        // From any other MediaItem only the shared fields are copied.
        if (other !is ImageItem) return
        trimEnd = other.trimEnd
        totalDuration = other.totalDuration
    }
}
