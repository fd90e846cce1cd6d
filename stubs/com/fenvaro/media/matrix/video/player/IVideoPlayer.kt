// Stand-in for the native media engine's video player interface (com.fenvaro.media.matrix).
package com.fenvaro.media.matrix.video.player

/**
 * Listener types for prepare, completion, seek, time update, error.
 */
interface IVideoPlayer {
    fun interface OnPreparedListener {
        fun onPrepared(mediaPlayer: IVideoPlayer?)
    }

    fun interface OnCompletionListener {
        fun onCompletion(mediaPlayer: IVideoPlayer?)
    }

    interface OnSeekCompleteListener {
        fun onSeekComplete(time: Long, speed: Float)

        fun onTimeUpdate(time: Long, speed: Float)
    }

    fun interface OnErrorListener {
        fun onError(mediaPlayer: IVideoPlayer?, what: Int, extra: Int): Boolean
    }
}
