package effect

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.camera.core.CameraEffect
import androidx.camera.core.SurfaceProcessor

/** A CameraX effect that hands the [targets]' frames to [processor]; its calls arrive on the main thread. */
class SurfaceEffect(targets: Int, processor: SurfaceProcessor) : CameraEffect(
    targets, Handler(Looper.getMainLooper())::post, processor,
    { Log.e("SurfaceEffect", "effect failed", it) }
)
