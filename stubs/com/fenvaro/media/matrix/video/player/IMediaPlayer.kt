// Stand-in for the native media engine's audio player interface (com.fenvaro.media.matrix).
package com.fenvaro.media.matrix.video.player

interface IMediaPlayer {
    fun interface OnPreparedListener {
        fun onPrepared(mp: IMediaPlayer?)
    }

    fun interface OnCompletionListener {
        fun onCompletion(mp: IMediaPlayer?)
    }

    interface OnSeekCompleteListener {
        fun onSeekComplete(mp: IMediaPlayer?) {}
    }

    fun interface OnErrorListener {
        fun onError(mp: IMediaPlayer?, what: Int, extra: Int): Boolean
    }
}
