/*
 * Holds one media file, the edits applied to it and the state of its transcode run. The title
 * comes from the file name, and the clip range starts as the whole duration. Several getters are
 * aliases over path, title and mediaId. deepCopy and copyFrom carry the edit settings to another
 * item while the run state stays fresh. fromUri builds an item from a media store row or from a
 * file's metadata.
 */
package com.fenvaro.videotoolbase.data

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.text.format.Formatter
import com.fenvaro.videotoolbase.transition.MediaTransitionHelper
import format.TimeFormatter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One media file with its edit settings (clip range, volume, fades) and its transcode state.
 * [mediaType] is 0 for video, 1 for audio, 2 for a picture.
 */
open class MediaItem(
    var path: String,
    val mime: String,
    val uri: Uri,
    var duration: Long,
    val createTime: Long,
    val size: Long,
    val mediaType: Int,
) : Comparable<MediaItem> {
    var title: String = File(path).nameWithoutExtension
    var startTime = 0L
    /**
     * This is set once from the constructor's duration, so a later change of duration does not
     * move the clip's end.
     */
    var endTime = duration
    var volume = 1f
    var speed = 1f
    var fadeIn = 0f
    var fadeOut = 0f
    var volumeName: String? = null
    var mediaId = 0L

    /** Where a run writes this item's result, and the result's format (extension). */
    var outputPath = ""
    var format = ""

    /**
     * Status, progress, task and command wrapper are not copied by copyFrom, so a copy always
     * starts idle with nothing running.
     */
    var status = MediaStatus.IDLE
    var progress = 0f
    var transcodeTask: Any? = null
    var cmdExecWrapper: MediaTransitionHelper.CmdExecWrapper? = null

    val inputPath get() = path
    val outputName get() = title
    val outputDir get() = File(outputPath).parent.orEmpty()
    /**
     * name is another view of title, so setting either one changes both.
     */
    var name
        get() = title
        set(value) {
            title = value
        }
    val contentId get() = mediaId
    /** The same media across copies. */
    val key get() = path
    val displayName get() = File(path).name
    val extension get() = File(path).extension
    val clipDuration get() = endTime - startTime
    val clipDurationText get() = TimeFormatter.format(clipDuration, true)

    /** Newest first. */
    override fun compareTo(other: MediaItem) = other.createTime.compareTo(createTime)

    /** A copy to edit; its transcode state starts afresh. */
    open fun deepCopy(): MediaItem = MediaItem(path, mime, uri, duration, createTime, size, mediaType).also { it.copyFrom(this) }

    /** Takes the other item's name and edit settings. */
    open fun copyFrom(other: MediaItem) {
        title = other.title
        startTime = other.startTime
        endTime = other.endTime
        volume = other.volume
        speed = other.speed
        fadeIn = other.fadeIn
        fadeOut = other.fadeOut
        volumeName = other.volumeName
        mediaId = other.mediaId
        // format is copied but outputPath is not, so a copy gets its own path when it is prepared.
        format = other.format
    }

    fun sizeText(context: Context): String = Formatter.formatFileSize(context, size)

    /**
     * A new formatter is made on each call and uses the device's time zone.
     */
    fun dateText(): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(createTime))

    fun durationText(): String = TimeFormatter.format(duration, false)

    fun formatText(): String = extension.uppercase(Locale.ROOT)

    companion object {
        /** The audio of a media store [uri], or of a file uri; null when it is none. */
        fun fromUri(context: Context, uri: Uri): MediaItem? {
            // A content uri returns the first row of the store query, whichever class that row
            // maps to.
            if (uri.scheme == "content") return MediaHelper.queryMedia(context.contentResolver, uri, null)?.firstOrNull()
            // A uri with no path, or a path that is not an existing file, gives null.
            val file = File(uri.path ?: return null).takeIf { it.isFile } ?: return null
            val retriever = MediaMetadataRetriever()
            return try {
                retriever.setDataSource(file.path)
                // A missing or non-numeric duration becomes 0.
                val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0
                // The MIME is built from the extension, so "song.mp3" gives "audio/mp3".
                // createTime is the file's last-modified time in ms.
                MediaItem(file.path, "audio/" + file.extension, uri, duration, file.lastModified(), file.length(), 1)
            } catch (e: RuntimeException) {
                // A file the retriever cannot read gives null instead of an exception.
                null
            } finally {
                // The retriever is released on every path, including failure.
                retriever.release()
            }
        }
    }
}
