/*
 * Wraps a single Shooter capture and reports its outcome through Callback; a session without a
 * projection fails at once.
 */
package utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import com.fenvaro.screen.library.utils.Shooter

/**
 * One screenshot through the screen-capture projection: Shooter captures a frame from its own
 * virtual display; the service saves the bitmap (both callbacks come on the main thread).
 */
class RecordingSession(
    private val context: Context,
    private val resultCode: Int,
    private val data: Intent,
    private val projection: MediaProjection?
) {
    /**
     * onFailed covers both a missing projection and Shooter's own failure; onCaptured gets the
     * captured frame.
     */
    interface Callback {
        fun onFailed()
        fun onCaptured(bitmap: Bitmap)
    }

    /**
     * keepProjection goes to Shooter.capture unchanged.
     */
    fun start(callback: Callback, keepProjection: Boolean) {
        // Nothing is captured then, and onFailed runs synchronously on the caller's thread.
        if (projection == null) {
            callback.onFailed()
            return
        }
        // Shooter hands the frame over on its IO thread; the callback shows the overlays again, so
        // it runs on the main thread.
        Shooter.capture(context, projection, keepProjection, callback::onFailed) {
            Handler(Looper.getMainLooper()).post { callback.onCaptured(it) }
        }
    }
}
