/*
 * Adapts a CoVideoEditor to the AbstractPlayer contract, keeping at most one Source loaded at a
 * time. Commands such as pause, resume, seek, speed, volume, flip, rotation and background are
 * posted to serialQueue so they run one after another against the editor, and play-state changes
 * reach the listener on Dispatchers.Main. The editor calls back into this class when it is
 * prepared, completes or fails: the first preparation starts playback, and completion rewinds to 0
 * and pauses. After release the editor is null, so later commands do nothing.
 */
package com.fenvaro.videotoolbase.player

import android.content.Context
import android.graphics.Color
import colors.RgbColor
import com.fenvaro.media.matrix.video.editor.CoVideoEditor
import com.fenvaro.media.matrix.video.editor.Source
import com.fenvaro.media.matrix.video.player.IVideoPlayer
import com.fenvaro.videotoolbase.data.MediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import log.LogUtil

/**
 * The class registers itself as the editor's listener in init. A null context skips initContext.
 */
class CoEditorPlayer(private var context: Context?, editor: CoVideoEditor) : AbstractPlayer(),
    IVideoPlayer.OnSeekCompleteListener, IVideoPlayer.OnPreparedListener,
    IVideoPlayer.OnCompletionListener, IVideoPlayer.OnErrorListener {

    companion object {
        val tag: String = CoEditorPlayer::class.java.simpleName
    }

    private var editor: CoVideoEditor? = null
    private var listener: PlayerCallbacks.Listener? = null
    private var source: Source? = null
    /**
     * When true, the next onPrepared calls resume and then clears the flag, so only the first
     * preparation plays automatically.
     */
    private var startOnPrepare = false
    /**
     * True between startSeek and endSeek so that reportProgress holds back position updates while
     * a seek is in progress.
     */
    private var seeking = false

    init {
        editor.apply {
            startOnPrepare = true

            setOnPreparedListener(this@CoEditorPlayer)
            setOnCompletionListener(this@CoEditorPlayer)
            setOnSeekCompleteListener(this@CoEditorPlayer)
            setOnErrorListener(this@CoEditorPlayer)
            setVideoSize(0, 0)
            this@CoEditorPlayer.context?.let { initContext(it) }
        }
        this@CoEditorPlayer.editor = editor
        startOnPrepare = true
    }

    override fun getStep(): Long = 100L

    override fun initMedia(source: MediaItem) {
        LogUtil.debug(tag, "initMedia $source")
        editor?.let {
            try {
                // When the same path is already loaded, the editor is not prepared again and
                // onPrepared is replayed so the listener still gets its callback. Otherwise the
                // old source is removed before the new one is added.
                this.source?.let { s ->
                    if (s.url == source.path) {
                        onPrepared(it)
                        return@initMedia
                    } else {
                        it.removeSource(s)
                    }
                }

                this.source = Source(source.path)
                it.addSource(this.source!!)
                it.prepare()
            } catch (e: Exception) {
                LogUtil.error(tag, " initMedia ", e)
            }
        }
    }

    /**
     * Follows the same flow as initMedia but takes a raw path instead of a MediaItem.
     */
    fun initMediaPath(path: String) {
        LogUtil.debug(tag, "initMedia $path")
        editor?.let {
            try {
                source?.let { s ->
                    if (s.url == path) {
                        onPrepared(it)
                        return@initMediaPath
                    } else {
                        it.removeSource(s)
                    }
                }

                source = Source(path)
                it.addSource(source!!)
                it.prepare()
            } catch (e: Exception) {
                LogUtil.error(tag, " initMedia ", e)
            }
        }
    }

    override fun onTimeUpdate(time: Long, speed: Float) {}

    override fun onSeekComplete(time: Long, speed: Float) {}

    override fun pause() {
        serialQueue.enqueue {
            super.pause()

            editor?.pause()

            stopProgressUpdates()
            withContext(Dispatchers.Main) {
                listener?.onPlayStateChanged(false, getCurrentPosition())
            }
        }
    }

    override fun resume() {
        LogUtil.debug(tag, "resume ")
        serialQueue.enqueue {
            super.resume()

            editor?.apply {
                // Near the end, resume restarts from 0 instead of the current point. For example,
                // position 9,850 of a 10,000 duration passes the 9,800 threshold, so playback
                // seeks to 0 before start.
                if (getCurrentPosition() >= getDuration() - 200) {
                    startSeek()
                    seekTo(0)
                    endSeek()
                }

                start()
            }

            // Progress updates restart only here. pause, stop, completion and release stop them.
            startProgressUpdates()
            withContext(Dispatchers.Main) {
                listener?.onPlayStateChanged(true, getCurrentPosition())
            }
        }
    }

    override fun seekTo(position: Long) {
        LogUtil.debug(tag, "seekTo $position")
        serialQueue.enqueue {
            val duration = this@CoEditorPlayer.getDuration()
            // A position past the duration wraps to 0: seekTo(12,000) on a 10,000 clip seeks to 0,
            // while exactly 10,000 is kept.
            editor?.seekTo(if (position > duration) 0 else position)
        }
    }

    override fun seekToOnce(position: Long) {
        LogUtil.debug(tag, "seekToOnce $position")
        serialQueue.enqueue {
            editor?.apply {
                // This brackets the seek on the editor directly, so the seeking flag is never set
                // and progress reports continue.
                startSeek()
                seekTo(position)
                endSeek()
            }
        }
    }

    override fun startSeek() {
        LogUtil.debug(tag, "startSeek")
        serialQueue.enqueue {
            editor?.startSeek()
            seeking = true
        }
    }

    override fun endSeek() {
        LogUtil.debug(tag, "endSeek")
        serialQueue.enqueue {
            editor?.endSeek()
            seeking = false
        }
    }

    override fun getCurrentPosition(): Long {
        return editor?.getCurrentPosition() ?: 0
    }


    override fun reportProgress() {
        editor?.let {
            // Reports are skipped while seeking so a pending seek position is not overwritten by
            // the playing position.
            if (!seeking) {
                listener?.onPositionChanged(it.getCurrentPosition())
            }
        }
    }

    override fun getDuration(): Long {
        return editor?.getDuration() ?: 0
    }

    override fun release() {
        serialQueue.enqueue {
            super.release()

            stopProgressUpdates()

            // The listener is cleared last, so no callback reaches it after the editor is
            // released.
            editor?.release()
            editor = null
            context = null
            listener = null
        }
    }

    override fun setListener(listener: PlayerCallbacks.Listener?) {
        this.listener = listener
    }

    override fun setSpeed(speed: Float) {
        serialQueue.enqueue {
            // Speed is set per source uuid. The position is read before the change and sought to
            // again afterwards, so playback continues from the same point. Nothing happens when no
            // source is loaded.
            source?.let { s ->
                editor?.apply {
                    val position = this@CoEditorPlayer.getCurrentPosition()
                    setSpeed(s.uuid, speed)
                    startSeek()
                    seekTo(position)
                    endSeek()
                }
            }
        }
    }


    // ------------------------------------ OnPreparedListener
    override fun onPrepared(mediaPlayer: IVideoPlayer?) {
        if (mediaPlayer == null) return

        listener?.onPrepared()
        // resume only enqueues its work, so the flag is cleared before playback actually starts.
        if (startOnPrepare) {
            resume()
            startOnPrepare = false
        }
    }

    // ------------------------------------ OnErrorListener
    override fun onError(mediaPlayer: IVideoPlayer?, what: Int, extra: Int): Boolean {
        LogUtil.debug(tag, "onError $what")
        // Unlike most commands, the listener is notified on the calling thread without going
        // through serialQueue.
        listener?.onError()
        return false
    }

    // ------------------------------------ OnCompletionListener
    override fun onCompletion(mediaPlayer: IVideoPlayer?) {
        LogUtil.debug(tag, "onCompletion ")
        serialQueue.enqueue {
            stopProgressUpdates()

            // The listener is told position 0 rather than reading the editor position.
            editor?.setPosition(0)
            editor?.pause()

            withContext(Dispatchers.Main) {
                listener?.onPlayStateChanged(false, 0L)
            }
        }
    }

    override fun stop() {
        serialQueue.enqueue {
            super.stop()
            stopProgressUpdates()
            // stop is skipped on the editor when it is not playing, but the listener is still told
            // playback stopped.
            editor?.takeIf { it.isPlaying() }?.stop()
            withContext(Dispatchers.Main) {
                listener?.onPlayStateChanged(false, getCurrentPosition())
            }
        }
    }

    override fun setVolume(volume: Float) {
        serialQueue.enqueue {
            super.setVolume(volume)
            // super.setVolume runs before the try, so the base class keeps the volume even when
            // the editor call throws.
            try {
                source?.uuid?.let {
                    editor?.setVolume(it, volume)
                }
            } catch (e: Exception) {
                // failures are ignored
            }
        }
    }

    override fun setFlip(flipX: Boolean, flipY: Boolean) {
        serialQueue.enqueue {
            // The two flags map to one code: both flags give 3, X alone gives 2, Y alone gives 1,
            // neither gives 0.
            val direction = when {
                flipX && flipY -> 3
                flipX -> 2
                flipY -> 1
                else -> 0
            }
            source?.let { s ->
                editor?.setFlip(s.uuid, direction)
            }
        }
    }

    override fun setRotate(degrees: Int) {
        serialQueue.enqueue {
            source?.let { s ->
                editor?.setRotation(s.uuid, degrees)
            }
        }
    }

    /**
     * The packed Android color int is split into red, green and blue, and alpha is dropped. For
     * example, 0xFF336699 becomes RgbColor(51, 102, 153).
     */
    fun setColorBackground(c: Int) {
        serialQueue.enqueue {
            source?.let { s ->
                editor?.setBackgroundColor(
                    s.uuid, RgbColor(
                        Color.red(c),
                        Color.green(c),
                        Color.blue(c)
                    )
                )
            }
        }
    }
}
