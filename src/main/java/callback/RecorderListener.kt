package callback

import android.net.Uri
import com.fenvaro.screen.library.mode.VideoInfo

/**
 * What RecorderManager tells each registered listener about a recording.
 */
interface RecorderListener {
    /** Recording started or went on after a pause. */
    fun start()

    /** The recorder was reset after a save; true removes this listener. */
    fun stop(): Boolean

    fun onPaused()

    /** The recording failed (no encoder, no file) and was reset. */
    fun onResumed()

    /** Elapsed recording time, once a second. */
    fun onTick(durationMs: Long)

    /** The video was saved; null when there was none. */
    fun onStopped(info: VideoInfo?)

    /** A screenshot was saved under this uri. */
    fun onUriReady(uri: Uri?)
}
