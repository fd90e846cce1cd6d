// Stand-in for the native media engine's playback core (com.fenvaro.media.matrix): the position
// runs on a clock against the file's length (from ffprobe); where android.media.MediaPlayer can
// open the file (on a device; not under Robolectric) it plays the sound alongside.
package com.fenvaro.media.matrix.video.player

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Advances a position from uptime scaled by speed against the length from MediaPlayer or ffprobe,
 * capped at that length; a posted runnable pauses at the end and calls onCompletion, and a
 * MediaPlayer, if opened, follows start, pause and seek.
 */
class PlaybackClock(private val onCompletion: () -> Unit) {
    private val handler = Handler(Looper.getMainLooper())
    private val complete = Runnable { pause(); basePosition = durationMs; onCompletion() }
    private var media: MediaPlayer? = null
    private var basePosition = 0L
    private var startedAt = 0L
    var durationMs = 0L
        private set
    var playing = false
        private set
    var speed = 1f
        set(value) {
            val p = position
            field = value
            seekTo(p)
        }

    val position: Long
        get() = if (playing) minOf(durationMs, basePosition + ((SystemClock.uptimeMillis() - startedAt) * speed).toLong()) else basePosition

    fun open(path: String) {
        release()
        media = try {
            MediaPlayer().apply { setDataSource(path); prepare() }
        } catch (e: Exception) {
            null
        }
        durationMs = media?.duration?.toLong()?.takeIf { it > 0 } ?: probe(path)
        basePosition = 0
    }

    fun start() {
        if (playing) return
        startedAt = SystemClock.uptimeMillis()
        playing = true
        media?.start()
        handler.postDelayed(complete, ((durationMs - basePosition) / speed).toLong())
    }

    fun pause() {
        basePosition = position
        playing = false
        handler.removeCallbacks(complete)
        media?.takeIf { it.isPlaying }?.pause()
    }

    fun seekTo(ms: Long) {
        val wasPlaying = playing
        pause()
        basePosition = ms.coerceIn(0, durationMs)
        media?.seekTo(basePosition.toInt())
        if (wasPlaying) start()
    }

    fun setVolume(volume: Float) {
        media?.setVolume(volume, volume)
    }

    fun release() {
        pause()
        media?.release()
        media = null
    }

    private fun probe(path: String): Long = try {
        val p = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path).start()
        val text = p.inputStream.bufferedReader().readText().trim()
        p.waitFor()
        ((text.toDoubleOrNull() ?: 0.0) * 1000).toLong()
    } catch (e: Exception) {
        0L
    }
}
