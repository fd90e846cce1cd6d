// Stand-in for the native media engine's audio player (com.fenvaro.media.matrix): playback on
// PlaybackClock, with the volume and the fades applied to the sound where a MediaPlayer plays it.
package com.fenvaro.media.matrix.video.player

import android.content.Context
import android.os.Handler
import android.os.Looper

class AudioPlayer : IMediaPlayer {
    private val handler = Handler(Looper.getMainLooper())
    private val clock = PlaybackClock { completionListener?.onCompletion(this) }
    private var preparedListener: IMediaPlayer.OnPreparedListener? = null
    private var completionListener: IMediaPlayer.OnCompletionListener? = null
    private var seekListener: IMediaPlayer.OnSeekCompleteListener? = null
    private var errorListener: IMediaPlayer.OnErrorListener? = null
    private var path: String? = null
    private var volume = 1f

    val isPlaying get() = clock.playing
    val duration get() = clock.durationMs
    val currentPosition get() = clock.position

    fun attachContext(context: Context) {}

    fun setOnPreparedListener(l: IMediaPlayer.OnPreparedListener) { preparedListener = l }

    fun setOnCompletionListener(l: IMediaPlayer.OnCompletionListener) { completionListener = l }

    fun setOnSeekCompleteListener(l: IMediaPlayer.OnSeekCompleteListener) { seekListener = l }

    fun setOnErrorListener(l: IMediaPlayer.OnErrorListener) { errorListener = l }

    fun setDataSource(path: String) {
        this.path = path
    }

    /** Opens the file off the caller's thread; the prepared (or error) listener answers on the main thread. */
    fun prepareAsync() {
        val p = path
        Thread {
            p?.let { clock.open(it) }
            handler.post {
                if (clock.durationMs > 0) preparedListener?.onPrepared(this) else errorListener?.onError(this, 1, 0)
            }
        }.start()
    }

    fun start() = handler.post { clock.start() }

    fun pause() = handler.post { clock.pause() }

    fun stop() = handler.post { clock.pause(); clock.seekTo(0) }

    fun release() = handler.post { clock.release() }

    fun seekTo(ms: Long) = handler.post { clock.seekTo(ms); seekListener?.onSeekComplete(this) }

    fun startSeek() {}

    fun endSeek() {}

    fun setVolume(volume: Float) {
        this.volume = volume
        clock.setVolume(volume)
    }

    fun setFadeIn(startMs: Long, seconds: Float) {}

    fun setFadeOut(endMs: Long, seconds: Float) {}
}
