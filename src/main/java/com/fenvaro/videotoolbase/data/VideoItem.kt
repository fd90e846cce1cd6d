/*
 * A video media item of type 0 holding its source size and the video edits used when it is
 * transcoded. Target, crop and GIF sizes all start at the source size, and setting scale
 * recomputes the GIF size. copyFrom adds these fields on top of the base copy only when the source
 * is also a VideoItem. fromUri builds one from a store row or from a file's metadata.
 */
package com.fenvaro.videotoolbase.data

import android.content.Context
import android.graphics.Point
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import util.VideoSize

/** A video and its video edit settings: output size, crop, rotation and flips, speed, GIF settings. */
class VideoItem(
    path: String, mime: String, uri: Uri, duration: Long, createTime: Long, size: Long,
    val dateToken: Int,
    val videoSize: VideoSize,
) : MediaItem(path, mime, uri, duration, createTime, size, 0) {
    var targetSize = videoSize

    /** The output's size (the target size). */
    val width get() = targetSize.width
    val height get() = targetSize.height
    var cropSize = videoSize
    var cropOffset = Point(0, 0)
    /** The source's bit rate (its size over its length), 2 Mb/s when its length is unknown. */
    var bitrate = if (duration > 0) (size * 8000 / duration).toInt() else 2_000_000
    var rotation = 0
    var flipHorizontal = false
    var flipVertical = false
    var gifSettings = videoSize
    var fps = 10
    var quality = 100
    var muteAudio = false
    var muteVideo = false
    var offsetMs = 0

    /** The GIF's size as a share of the video's (0.1..1). */
    var scale = 1f
        set(value) {
            field = value
            // Sizes are scaled from the source and rounded down to even numbers. 1920×1080 at 0.5
            // gives 960×540; at 0.33 it gives 633.6 → 632 and 356.4 → 356.
            gifSettings = VideoSize((videoSize.width * value).toInt() / 2 * 2, (videoSize.height * value).toInt() / 2 * 2)
        }

    /** The GIF's size as text. */
    fun estimateSize() = gifSettings.displayText()

    fun resolution() = videoSize

    companion object {
        /** The video of a media store [uri], or of a file uri; null when it is none. */
        fun fromUri(context: Context, uri: Uri): VideoItem? {
            // A content row that is not a video gives null.
            if (uri.scheme == "content") return MediaHelper.queryMedia(context.contentResolver, uri, null)?.firstOrNull() as? VideoItem
            val file = File(uri.path ?: return null).takeIf { it.isFile } ?: return null
            val retriever = MediaMetadataRetriever()
            return try {
                retriever.setDataSource(file.path)
                // Missing or non-numeric metadata becomes 0, so an unreadable size yields 0×0.
                fun meta(key: Int) = retriever.extractMetadata(key)?.toIntOrNull() ?: 0
                VideoItem(
                    file.path, "video/" + file.extension, uri, meta(MediaMetadataRetriever.METADATA_KEY_DURATION).toLong(), file.lastModified(),
                    file.length(), (file.lastModified() / 1000).toInt(),
                    VideoSize(meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH), meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT))
                )
            } catch (e: RuntimeException) {
                null
            } finally {
                retriever.release()
            }
        }
    }

    override fun deepCopy(): VideoItem =
        VideoItem(path, mime, uri, duration, createTime, size, dateToken, videoSize).also { it.copyFrom(this) }

    override fun copyFrom(other: MediaItem) {
        super.copyFrom(other)
        // From a plain MediaItem only the base fields are copied, and the video fields keep their
        // defaults.
        if (other !is VideoItem) return
        targetSize = other.targetSize
        cropSize = other.cropSize
        // The Point is copied so the two items do not share one mutable offset.
        cropOffset = Point(other.cropOffset)
        bitrate = other.bitrate
        rotation = other.rotation
        flipHorizontal = other.flipHorizontal
        flipVertical = other.flipVertical
        gifSettings = other.gifSettings
        fps = other.fps
        quality = other.quality
        muteAudio = other.muteAudio
        muteVideo = other.muteVideo
        offsetMs = other.offsetMs
    }
}
