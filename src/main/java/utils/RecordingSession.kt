package utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.projection.MediaProjection
import com.fenvaro.screen.library.utils.Shooter

/**
 * One screenshot through the screen-capture projection: Shooter captures a frame from its own
 * virtual display; the service saves the bitmap.
 */
class RecordingSession(
    private val context: Context,
    private val resultCode: Int,
    private val data: Intent,
    private val projection: MediaProjection?
) {
    interface Callback {
        fun onFailed()
        fun onCaptured(bitmap: Bitmap)
    }

    fun start(callback: Callback, keepProjection: Boolean) {
        if (projection == null) {
            callback.onFailed()
            return
        }
        Shooter.capture(context, projection, keepProjection, callback::onFailed, callback::onCaptured)
    }
}
