// Stand-in for the native video editor engine (com.fenvaro.media.matrix): it keeps the sources
// and their settings and plays on PlaybackClock; it draws no frames.
package com.fenvaro.media.matrix.video.editor

import android.content.Context
import android.os.Handler
import android.os.Looper
import colors.RgbColor
import com.fenvaro.media.matrix.video.player.IVideoPlayer
import com.fenvaro.media.matrix.video.player.PlaybackClock

class CoVideoEditor : IVideoPlayer {
    private val handler = Handler(Looper.getMainLooper())
    private val clock = PlaybackClock { completionListener?.onCompletion(this) }
    private val sources = mutableListOf<Source>()
    private var preparedListener: IVideoPlayer.OnPreparedListener? = null
    private var completionListener: IVideoPlayer.OnCompletionListener? = null
    private var seekListener: IVideoPlayer.OnSeekCompleteListener? = null
    private var errorListener: IVideoPlayer.OnErrorListener? = null

    fun setOnPreparedListener(l: IVideoPlayer.OnPreparedListener) { preparedListener = l }

    fun setOnCompletionListener(l: IVideoPlayer.OnCompletionListener) { completionListener = l }

    fun setOnSeekCompleteListener(l: IVideoPlayer.OnSeekCompleteListener) { seekListener = l }

    fun setOnErrorListener(l: IVideoPlayer.OnErrorListener) { errorListener = l }

    fun setVideoSize(width: Int, height: Int) {}

    fun initContext(context: Context) {}

    fun addSource(source: Source) { sources += source }

    fun removeSource(source: Source) { sources -= source }

    /** Opens the first source; the prepared (or error) listener answers on the main thread. */
    fun prepare() {
        val path = sources.firstOrNull()?.url ?: return
        clock.open(path)
        handler.post {
            if (clock.durationMs > 0) preparedListener?.onPrepared(this) else errorListener?.onError(this, 1, 0)
        }
    }

    fun start() = handler.post { clock.start() }

    fun pause() = handler.post { clock.pause() }

    fun stop() = handler.post { clock.pause() }

    fun release() = handler.post { clock.release() }

    fun isPlaying() = clock.playing

    fun seekTo(position: Long) = handler.post {
        clock.seekTo(position)
        seekListener?.onSeekComplete(clock.position, clock.speed)
    }

    fun startSeek() {}

    fun endSeek() {}

    fun setPosition(position: Long) = seekTo(position)

    fun getCurrentPosition() = clock.position

    fun getDuration() = clock.durationMs

    fun setSpeed(id: String, speed: Float) = handler.post { clock.speed = speed }

    fun setVolume(id: String, volume: Float) = clock.setVolume(volume)

    fun setFlip(id: String, direction: Int) {}

    fun setRotation(id: String, degrees: Int) {}

    fun setBackgroundColor(id: String, color: RgbColor) {}
}
