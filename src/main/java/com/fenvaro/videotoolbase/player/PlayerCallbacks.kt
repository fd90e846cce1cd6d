/*
 * The contract of the preview players: set up with initMedia, drive them with transport and seek
 * calls, shape the output with the effect setters, and observe them through a Listener whose
 * onPrepared and onError default to doing nothing.
 */
package com.fenvaro.videotoolbase.player

import com.fenvaro.videotoolbase.data.MediaItem

/** A media player of the tools' previews. */
interface PlayerCallbacks {
    /** Player events, on the main thread. */
    interface Listener {
        fun onPrepared() {}

        fun onError() {}

        /**
         * This carries the position too, so a listener can update its display on a state change
         * without asking the player.
         */
        fun onPlayStateChanged(isPlaying: Boolean, position: Long)

        fun onPositionChanged(position: Long)
    }

    fun initMedia(source: MediaItem)

    fun setListener(listener: Listener?)

    fun resume()

    fun pause()

    fun stop()

    fun release()

    fun seekTo(position: Long)

    /** Seeks once, outside a drag. */
    fun seekToOnce(position: Long)

    /** A drag of the position begins: no progress is reported until [endSeek]. */
    fun startSeek()

    fun endSeek()

    fun setVolume(volume: Float)

    fun setSpeed(speed: Float)

    fun setFlip(flipX: Boolean, flipY: Boolean)

    fun setRotate(degrees: Int)

    fun setMuted(muteAudio: Boolean, muteVideo: Boolean)

    /** Shifts the sound against the picture by [offsetMs]. */
    fun setOffset(offsetMs: Int)

    /** Fades in over [volume] s from [delay] ms. */
    fun setFadeIn(delay: Long, volume: Float)

    /** Fades out over [volume] s up to [delay] ms. */
    fun setFadeOut(delay: Long, volume: Float)

    fun getDuration(): Long

    fun getCurrentPosition(): Long
}
