/*
 * Drives an AudioPlayer through the AbstractPlayer interface, posting most commands as tasks on
 * the inherited serialQueue so they run after the init task that builds the player. Listener
 * updates from queued tasks are switched to Dispatchers.Main. onPrepared, onError and the position
 * getters run directly on the caller's thread. Progress updates start on resume and stop on pause,
 * stop, completion and release, and are silenced while seeking is true. The first successful
 * prepare starts playback automatically.
 */
package com.fenvaro.videotoolbase.player

import android.content.Context
import com.fenvaro.media.matrix.video.player.AudioPlayer
import com.fenvaro.media.matrix.video.player.IMediaPlayer
import com.fenvaro.videotoolbase.data.MediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import log.LogUtil

class CoAudioPlayer(context: Context) : AbstractPlayer(), IMediaPlayer.OnPreparedListener,
    IMediaPlayer.OnCompletionListener, IMediaPlayer.OnSeekCompleteListener, IMediaPlayer.OnErrorListener {

    /**
     * Null until the init task runs and again after release; every queued command checks it, so a
     * command whose task runs while it is null does nothing.
     */
    private var mediaPlayer: AudioPlayer? = null
    private var listener: PlayerCallbacks.Listener? = null
    private var context: Context? = context
    private var mediaPath: String? = null
    /**
     * Only the first onPrepared after construction calls resume and then clears this, so later
     * prepares just notify the listener.
     */
    private var autoStart = true
    /**
     * Set by startSeek and cleared by endSeek; while true, reportProgress sends nothing.
     */
    private var seeking = false

    /**
     * The player is built inside a queued task rather than directly, on the same serialQueue the
     * commands use.
     */
    init {
        serialQueue.enqueue {
            val audioPlayer = AudioPlayer()
            audioPlayer.setOnPreparedListener(this@CoAudioPlayer)
            audioPlayer.setOnCompletionListener(this@CoAudioPlayer)
            audioPlayer.setOnSeekCompleteListener(this@CoAudioPlayer)
            audioPlayer.setOnErrorListener(this@CoAudioPlayer)
            this@CoAudioPlayer.context?.let { audioPlayer.attachContext(it) }
            mediaPlayer = audioPlayer
            autoStart = true
        }
    }

    override fun getDuration(): Long {
        // Reports 0 when no player exists.
        return mediaPlayer?.duration ?: 0
    }

    override fun reportProgress() {
        mediaPlayer?.let {
            if (!seeking) {
                listener?.onPositionChanged(it.currentPosition)
            }
        }
    }

    override fun getStep(): Long {
        return 100
    }

    /**
     * Called back by the player, not through the queue, and also called by initMedia when the path
     * is unchanged; the listener runs on whichever thread invokes it.
     */
    override fun onPrepared(mp: IMediaPlayer?) {
        if (mp == null) return
        listener?.onPrepared()
        if (autoStart) {
            resume()
            autoStart = false
        }
    }

    /**
     * Calling it twice with path "a" loads and prepares once; the second call only re-sends
     * onPrepared on the main thread. Because autoStart is already false by then, it does not
     * resume. mediaPath is stored before setDataSource, so if that throws, a retry with the same
     * path is treated as already loaded.
     */
    override fun initMedia(item: MediaItem) {
       serialQueue.enqueue {
           LogUtil.debug(CoEditorPlayer.tag, "initMedia " + item.toString())
           mediaPlayer?.let { player ->
               try {
                   // Same source already loaded: only report it as prepared again
                   if (mediaPath != null && mediaPath == item.path) {
                       withContext(Dispatchers.Main) {
                           onPrepared(player)
                       }
                       return@enqueue
                   }
                   mediaPath = item.path
                   player.setDataSource(mediaPath!!)
                   player.prepareAsync()
               } catch (e: Exception) {
                   LogUtil.error(CoEditorPlayer.tag, " initMedia ", e)
               }
           }
       }
    }

    /**
     * Reports stopped at position 0, whatever the player's actual position.
     */
    override fun onCompletion(mp: IMediaPlayer?) {
        LogUtil.debug(TAG, "onCompletion ")
        serialQueue.enqueue {
            withContext(Dispatchers.Main){
                listener?.onPlayStateChanged(false, 0)
            }
            stopProgressUpdates()
        }
    }

    override fun setListener(listener: PlayerCallbacks.Listener?) {
        this.listener = listener
    }

    override fun pause() {
        serialQueue.enqueue {
            super.pause()
            mediaPlayer?.let {
                it.pause()
            }
            stopProgressUpdates()
            withContext(Dispatchers.Main) {
                listener?.onPlayStateChanged(false, getCurrentPosition())
            }
        }
    }

    /**
     * With a duration of 5000, a seek to 6000 goes to 0, while a seek to exactly 5000 is kept.
     */
    override fun seekTo(time: Long) {
        LogUtil.debug(TAG, "seekTo $time")
        serialQueue.enqueue {
            val duration = getDuration()
            // A position past the end goes back to the start
            mediaPlayer?.let {
                it.seekTo(if(time > duration) 0 else time)
            }
        }
    }

    override fun setVolume(volume: Float) {
        serialQueue.enqueue {
            super.setVolume(volume)
            try {
                mediaPlayer?.let {
                    it.setVolume(volume)
                }
            } catch (_: Exception) {

            }
        }
    }

    /**
     * With a duration of 10000 and a position of 9850, 9850 >= 9800, so playback restarts from 0
     * instead of ending at once.
     */
    override fun resume() {
        LogUtil.debug(TAG, "resume ")
        serialQueue.enqueue {
            super.resume()
            mediaPlayer?.let {
                // Restart from the beginning when playback is at or near the end
                if (it.currentPosition >= it.duration - 200) {
                    it.startSeek()
                    it.seekTo(0)
                    it.endSeek()
                }
                it.start()
            }
            startProgressUpdates()
            withContext(Dispatchers.Main) {
                listener?.onPlayStateChanged(true, getCurrentPosition())
            }
        }
    }

    /**
     * Nulls the player, context and listener, so any task that runs afterwards finds no player and
     * reports to no listener.
     */
    override fun release() {
        serialQueue.enqueue {
            super.release()
            stopProgressUpdates()
            mediaPlayer?.let {
                it.release()
            }
            mediaPlayer = null
            context = null
            listener = null
        }
    }

    /**
     * The player is stopped only if it is playing, but the listener is told stopped in either
     * case.
     */
    override fun stop() {
        serialQueue.enqueue {
            super.stop()
            stopProgressUpdates()
            mediaPlayer?.let {
                if (it.isPlaying) {
                    it.stop()
                }
            }
            withContext(Dispatchers.Main) {
                listener?.onPlayStateChanged(false, getCurrentPosition())
            }
        }
    }

    override fun getCurrentPosition(): Long {
        return mediaPlayer?.currentPosition ?: 0
    }

    /**
     * Not queued: the listener is notified immediately on the callback thread.
     */
    override fun onError(mp: IMediaPlayer?, what: Int, extra: Int): Boolean {
        LogUtil.debug(TAG, "onError $what")
        listener?.onError()
        return false
    }

    override fun setFadeIn(delay: Long, volume: Float) {
        serialQueue.enqueue {
            mediaPlayer?.let {
                it.setFadeIn(delay, volume)
            }
        }
    }

    override fun setFadeOut(delay: Long, volume: Float) {
        serialQueue.enqueue {
            mediaPlayer?.let { player ->
                player.setFadeOut(delay, volume)
            }
        }
    }

    /**
     * Brackets a single seek with startSeek and endSeek without touching the seeking flag, so
     * progress reports continue.
     */
    override fun seekToOnce(time: Long) {
        LogUtil.debug(TAG, "seekToOnce $time")
        serialQueue.enqueue {
            mediaPlayer?.let {
                it.startSeek()
                it.seekTo(time)
                it.endSeek()
            }
        }
    }

    /**
     * The flag changes only when this task runs, after any commands queued before it.
     */
    override fun startSeek() {
        LogUtil.debug(TAG, "startSeek")
        serialQueue.enqueue {
            mediaPlayer?.let {
                it.startSeek()
            }
            seeking = true
        }
    }

    override fun endSeek() {
        LogUtil.debug(TAG, "endSeek")
        serialQueue.enqueue {
            mediaPlayer?.let {
                it.endSeek()
            }
            seeking = false
        }
    }

    companion object {
        private val TAG = CoAudioPlayer::class.java.simpleName
    }
}
