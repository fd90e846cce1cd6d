package com.fenvaro.videotoolbase.data

import android.graphics.Point
import android.net.Uri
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
    var bitrate = 2_000_000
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
            gifSettings = VideoSize((videoSize.width * value).toInt() / 2 * 2, (videoSize.height * value).toInt() / 2 * 2)
        }

    /** The GIF's size as text. */
    fun estimateSize() = gifSettings.displayText()

    fun resolution() = videoSize

    override fun deepCopy(): VideoItem =
        VideoItem(path, mime, uri, duration, createTime, size, dateToken, videoSize).also { it.copyFrom(this) }

    override fun copyFrom(other: MediaItem) {
        super.copyFrom(other)
        if (other !is VideoItem) return
        targetSize = other.targetSize
        cropSize = other.cropSize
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
