package device

import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.content.Intent
import android.os.Handler
import android.view.Surface
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Stand-in of the screen-capture device for tests: the consent result hands out a projection
 * whose virtual display is an ordinary one from DisplayManager. Robolectric has no screen, so
 * no frames reach the encoder.
 */
@Implements(MediaProjectionManager::class)
class ShadowProjectionManager {
    @Implementation
    fun getMediaProjection(resultCode: Int, resultData: Intent): MediaProjection? =
        if (resultCode == -1) Shadow.newInstanceOf(MediaProjection::class.java) else null
}

@Implements(MediaProjection::class)
class ShadowProjection {
    @Implementation
    fun registerCallback(callback: MediaProjection.Callback, handler: Handler?) {}

    @Implementation
    fun unregisterCallback(callback: MediaProjection.Callback) {}

    @Implementation
    fun stop() {}

    @Implementation
    fun createVirtualDisplay(
        name: String, width: Int, height: Int, dpi: Int, flags: Int, surface: Surface?,
        callback: VirtualDisplay.Callback?, handler: Handler?
    ): VirtualDisplay? = RuntimeEnvironment.getApplication().getSystemService(DisplayManager::class.java)
        .createVirtualDisplay(name, width, height, dpi, surface, 0)
}

/** The device's encoders: an AVC and an AAC encoder, listed and runnable. */
fun installEncoders() {
    ShadowMediaCodecList.reset()
    for ((name, type) in listOf("c2.fake.avc.encoder" to MediaFormat.MIMETYPE_VIDEO_AVC, "c2.fake.aac.encoder" to MediaFormat.MIMETYPE_AUDIO_AAC)) {
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, type) })
                        .setIsEncoder(true)
                        .apply { if (type == MediaFormat.MIMETYPE_VIDEO_AVC) setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)) }
                        .build()
                ).build()
        )
        ShadowMediaCodec.addEncoder(type, ShadowMediaCodec.CodecConfig(1024, 1024) { input, output -> output.put(input) })
    }
}
