package com.fenvaro.videotoolbase.player

import android.content.Context
import com.fenvaro.media.matrix.video.player.AudioPlayer
import com.fenvaro.media.matrix.video.player.IMediaPlayer
import com.fenvaro.videotoolbase.data.MediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.LogUtils

class CoAudioPlayer(context: Context) : AbstractPlayer(), IMediaPlayer.OnPreparedListener,
    IMediaPlayer.OnCompletionListener, IMediaPlayer.OnSeekCompleteListener, IMediaPlayer.OnErrorListener {

    private var mediaPlayer: AudioPlayer? = null
    private var listener: IPlayer.Listener? = null
    private var context: Context? = context
    private var mediaPath: String? = null
    private var autoStart = true
    private var seeking = false

    init {
        // The player is built inside AbstractPlayer.launch, so mediaPlayer stays null until that
        // job runs. Until then every other call finds it null and does nothing, and getDuration
        // and getPosition return 0.
        AbstractPlayer.launch {
            val audioPlayer = AudioPlayer()
            audioPlayer.setOnPreparedListener(this@CoAudioPlayer)
            audioPlayer.setOnCompletionListener(this@CoAudioPlayer)
            audioPlayer.setOnSeekCompleteListener(this@CoAudioPlayer)
            audioPlayer.setOnErrorListener(this@CoAudioPlayer)
            this@CoAudioPlayer.context?.let { attachContext(it) }
            mediaPlayer = audioPlayer
            autoStart = true
        }
    }

    override fun getDuration(): Long {
        return mediaPlayer?.duration ?: 0
    }

    override fun notifyProgress() {
        mediaPlayer?.let {
            // While a drag seek is in progress (between startSeek and endSeek), progress is not
            // reported, so the listener does not get positions that jump around mid-seek.
            if (!seeking) {
                listener?.onProgress(it.currentPosition)
            }
        }
    }

    override fun getUpdateInterval(): Long {
        return 100
    }

    override fun onPrepared(mp: IMediaPlayer?) {
        if (mp == null) return
        listener?.onPrepared()
        // autoStart is true only until the first prepare after construction. Later prepares for a
        // new path report onPrepared but do not start playback.
        if (autoStart) {
            resume()
            autoStart = false
        }
    }

    override fun initMedia(item: MediaItem) {
       AbstractPlayer.launch {
           LogUtils.debug(CoEditorPlayer.TAG, "initMedia " + item.toString())
           mediaPlayer?.let { player ->
               try {
                   // Same source already loaded: only report it as prepared again
                   if (mediaPath != null && mediaPath == item.path) {
                       withContext(Dispatchers.Main) {
                           onPrepared(player)
                       }
                       return@launch
                   }
                   mediaPath = item.path
                   player.setDataSource(mediaPath!!)
                   player.prepareAsync()
               } catch (e: Exception) {
                   LogUtils.error(CoEditorPlayer.TAG, " initMedia ", e)
               }
           }
       }
    }

    override fun onCompletion(mp: IMediaPlayer?) {
        LogUtils.debug(TAG, "onCompletion ")
        AbstractPlayer.launch {
            withContext(Dispatchers.Main){
                // Completion always reports position 0, not the end position, along with the
                // stopped state.
                listener?.onPlayStateChanged(false, 0)
            }
            stopProgressUpdate()
        }
    }

    override fun setListener(listener: IPlayer.Listener) {
        this.listener = listener
    }

    override fun pause() {
        AbstractPlayer.launch {
            super.pause()
            mediaPlayer?.let {
                it.pause()
            }
            stopProgressUpdate()
            withContext(Dispatchers.Main) {
                listener?.onPlayStateChanged(false, getPosition())
            }
        }
    }

    override fun seekTo(time: Long) {
        LogUtils.debug(TAG, "seekTo $time")
        AbstractPlayer.launch {
            val duration = getDuration()
            // A position past the end goes back to the start
            mediaPlayer?.let {
                // time is compared with getDuration(), which is 0 while no player exists. With
                // duration 5000, seekTo(6000) goes to 0 and seekTo(4000) goes to 4000.
                it.seekTo(if(time > duration) 0 else time)
            }
        }
    }

    override fun setVolume(volume: Float) {
        AbstractPlayer.launch {
            super.setVolume(volume)
            try {
                mediaPlayer?.let {
                    it.setVolume(volume)
                }
            } catch (_: Exception) {

            }
        }
    }

    override fun resume() {
        LogUtils.debug(TAG, "resume ")
        AbstractPlayer.launch {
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
            startProgressUpdate()
            withContext(Dispatchers.Main) {
                listener?.onPlayStateChanged(true, getPosition())
            }
        }
    }

    override fun release() {
        AbstractPlayer.launch {
            super.release()
            stopProgressUpdate()
            // The player is released before the fields are cleared. Later launched calls then see
            // null and skip their work, and no further listener callbacks are made.
            mediaPlayer?.let {
                it.release()
            }
            mediaPlayer = null
            context = null
            listener = null
        }
    }

    override fun stop() {
        AbstractPlayer.launch {
            super.stop()
            stopProgressUpdate()
            mediaPlayer?.let {
                // stop() is only passed to the player while it is playing. The listener is told
                // playback stopped either way.
                if (it.isPlaying) {
                    it.stop()
                }
            }
            withContext(Dispatchers.Main) {
                listener?.onPlayStateChanged(false, getPosition())
            }
        }
    }

    override fun getPosition(): Long {
        return mediaPlayer?.currentPosition ?: 0
    }

    override fun onError(mp: IMediaPlayer?, what: Int, extra: Int): Boolean {
        LogUtils.debug(TAG, "onError $what")
        listener?.onError()
        // Returning false means this listener does not claim the error as handled.
        return false
    }

    override fun setFadeIn(delay: Long, volume: Float) {
        AbstractPlayer.launch {
            mediaPlayer?.let {
                it.setFadeIn(delay, volume)
            }
        }
    }

    override fun setFadeOut(delay: Long, volume: Float) {
        AbstractPlayer.launch {
            mediaPlayer?.let { player ->
                player.setFadeOut(delay, volume)
            }
        }
    }

    override fun seekToOnce(time: Long) {
        LogUtils.debug(TAG, "seekToOnce $time")
        AbstractPlayer.launch {
            mediaPlayer?.let {
                it.startSeek()
                it.seekTo(time)
                it.endSeek()
            }
        }
    }

    override fun startSeek() {
        LogUtils.debug(TAG, "startSeek")
        AbstractPlayer.launch {
            mediaPlayer?.let {
                it.startSeek()
            }
            seeking = true
        }
    }

    override fun endSeek() {
        LogUtils.debug(TAG, "endSeek")
        AbstractPlayer.launch {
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
