/*
 * Robolectric shadows and helpers that act out screen capture. A consent result code of -1 yields
 * a projection, whose virtual displays are ordinary DisplayManager displays kept in a shared list.
 * drawScreen pushes one solid-coloured frame into each live display surface: an encoder's surface
 * gets it as a JPEG queued into a free input buffer, and any other surface hands it to
 * ShadowScreenImage when an ImageReader acquires the image. installEncoders registers an AVC and
 * an AAC encoder, startRecorderService makes the service bindable, and waitFor turns the main
 * looper while those threads work. The companion maps and list are static, so every test sees the
 * same instances.
 */
package device

import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.media.Image
import android.media.ImageReader
import android.media.MediaCodec
import android.os.Handler
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertTrue
import android.view.Surface
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import com.fenvaro.screen.ui.service.ScreenRecorderService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Stand-in of the screen-capture device for tests: the consent result hands out a projection
 * whose virtual display is an ordinary one from DisplayManager. Robolectric has no screen:
 * drawScreen plays it, drawing one frame into the surface of each live virtual display.
 */
@Implements(MediaProjectionManager::class)
class ShadowProjectionManager {
    @Implementation
    fun getMediaProjection(resultCode: Int, resultData: Intent): MediaProjection? =
        if (resultCode == -1) Shadow.newInstanceOf(MediaProjection::class.java) else null
}

@Implements(MediaProjection::class)
class ShadowProjection {
    /**
     * Keeps registration order, so stop notifies the callbacks in that order; registering a
     * callback again replaces its handler.
     */
    private val callbacks = LinkedHashMap<MediaProjection.Callback, Handler?>()
    private var stopped = false

    @Implementation
    fun registerCallback(callback: MediaProjection.Callback, handler: Handler?) {
        callbacks[callback] = handler
    }

    @Implementation
    fun unregisterCallback(callback: MediaProjection.Callback) {
        callbacks -= callback
    }

    /** As on a device: the first stop tells every registered callback on its handler; a stopped projection makes no display. */
    @Implementation
    fun stop() {
        if (stopped) return
        stopped = true
        // With a null handler, onStop runs at once on the calling thread; otherwise it is posted
        // and runs only when that handler's looper turns.
        callbacks.forEach { (callback, handler) -> handler?.post { callback.onStop() } ?: callback.onStop() }
    }

    @Implementation
    fun createVirtualDisplay(
        name: String, width: Int, height: Int, dpi: Int, flags: Int, surface: Surface?,
        callback: VirtualDisplay.Callback?, handler: Handler?
    ): VirtualDisplay? = if (stopped) throw SecurityException("Invalid media projection") else RuntimeEnvironment.getApplication().getSystemService(DisplayManager::class.java)
        .createVirtualDisplay(name, width, height, dpi, surface, 0).also { displays += it }

    companion object {
        val displays = ArrayList<VirtualDisplay>()
    }
}

/**
 * The screen shows one frame (a filled colour) on every virtual display that has a surface: the
 * encoder's input surface takes it; an ImageReader's surface gets a buffer whose planes hold it.
 */
fun drawScreen(color: Int) {
    // Displays without a surface, or whose surface is no longer valid, get no frame.
    for (surface in ShadowProjection.displays.mapNotNull { it.surface }.filter { it.isValid }) {
        val encoder = ShadowSurfaceEncoder.inputs[surface]
        if (encoder != null) {
            encoder.takeFrame(color)
        } else {
            // The colour is stored before lockCanvas and unlockCanvasAndPost queue a buffer, so
            // nativeCreatePlanes can find it when the reader acquires the image.
            ShadowScreenImage.frames[surface] = color
            surface.unlockCanvasAndPost(surface.lockCanvas(null))
        }
    }
}

/** An ImageReader image's pixels: the frame the screen drew into the reader's surface. */
@Implements(className = "android.media.ImageReader\$SurfaceImage")
class ShadowScreenImage : ShadowImageReader.ShadowSurfaceImage() {
    @RealObject
    private lateinit var image: Image

    @Implementation
    protected fun nativeCreatePlanes(numPlanes: Int, readerFormat: Int, readerUsage: Long): Any? {
        // this$0 is the enclosing ImageReader, whose surface is the key in frames.
        val reader = ReflectionHelpers.getField<ImageReader>(image, "this\$0")
        // When nothing was drawn for this reader, null leaves the image without planes.
        val color = frames[reader.surface] ?: return null
        val frame = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        // The plane's buffer is in native order; the legacy Bitmap reads it as ints in that order.
        val pixels = ByteBuffer.allocateDirect(image.width * image.height * 4).order(ByteOrder.nativeOrder())
        frame.copyPixelsToBuffer(pixels)
        pixels.rewind()
        val plane = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane")
        val planes = java.lang.reflect.Array.newInstance(plane, 1)
        // Builds one plane with a row stride of width*4 bytes and a pixel stride of 4; for
        // example, a 320-wide image has 1280-byte rows.
        java.lang.reflect.Array.set(planes, 0, ReflectionHelpers.callConstructor(plane,
            ClassParameter.from(image.javaClass, image), ClassParameter.from(Int::class.javaPrimitiveType, image.width * 4),
            ClassParameter.from(Int::class.javaPrimitiveType, 4), ClassParameter.from(ByteBuffer::class.java, pixels)))
        return planes
    }

    companion object {
        val frames = HashMap<Surface, Int>()
    }
}

/**
 * The hardware encoder: its input surface takes each frame drawn into it and "encodes" it as a
 * JPEG into an input buffer the app left to the codec, so it comes out to the app as one sample.
 */
@Implements(MediaCodec::class)
class ShadowSurfaceEncoder : ShadowMediaCodec() {
    @RealObject
    private lateinit var codec: MediaCodec

    @Implementation
    fun createInputSurface(): Surface = Surface().also { inputs[it] = this }

    @Implementation
    protected fun native_release() {
        // Removing the released codec means drawScreen no longer routes frames to it.
        inputs.values.remove(this)
    }

    fun takeFrame(color: Int) {
        // The frame size comes from the configured input format, so the codec must be configured
        // before frames are drawn.
        val format = getInputFormat()
        val frame = Bitmap.createBitmap(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT), Bitmap.Config.ARGB_8888)
        frame.eraseColor(color)
        val jpeg = ByteArrayOutputStream().also { frame.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
        // Reads the shadow's list of input buffers the app has handed to the codec but not yet
        // queued; it is locked while read, since other threads use it.
        val free = ReflectionHelpers.getField<List<Int>>(this, "inputBuffersPendingQueuing")
        // When no buffer is free, the frame is dropped.
        val index = synchronized(free) { free.firstOrNull() } ?: return
        codec.getInputBuffer(index)!!.put(jpeg)
        // The presentation time is in microseconds: nanoTime divided by 1000.
        codec.queueInputBuffer(index, 0, jpeg.size, System.nanoTime() / 1000, 0)
    }

    companion object {
        val inputs = HashMap<Surface, ShadowSurfaceEncoder>()
    }
}

/** The device's encoders: an AVC and an AAC encoder, listed and runnable. */
fun installEncoders() {
    // Clears any earlier list, so each call leaves exactly these two encoders.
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
        // Created by name (the app names its encoder) or by type.
        for (key in listOf(name, type)) {
            // Both buffers hold 65536 bytes and the codec copies input to output unchanged, so a
            // queued JPEG comes out as one sample; a larger JPEG would not fit the input buffer.
            ShadowMediaCodec.addEncoder(key, ShadowMediaCodec.CodecConfig(65536, 65536) { input, output -> output.put(input) })
        }
    }
}

/** The recorder service, running and bindable as the system would have it. */
fun startRecorderService(): ScreenRecorderService {
    val app = RuntimeEnvironment.getApplication()
    // create runs onCreate. The binder from onBind is registered, so bindService on this component
    // connects to this same instance.
    val service = Robolectric.buildService(ScreenRecorderService::class.java).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, ScreenRecorderService::class.java), service.onBind(Intent()))
    return service
}

/**
 * Runs the main looper while the device's threads work, until [condition] holds (asked once a turn,
 * so a condition may consume what it checks); fails after [seconds].
 */
fun waitFor(seconds: Long = 10, condition: () -> Boolean) {
    // The deadline is in nanoseconds; for example, the default 10 seconds adds 10_000_000_000.
    val end = System.nanoTime() + seconds * 1_000_000_000
    while (!condition()) {
        assertTrue(System.nanoTime() < end)
        // Each turn advances the main looper 10 ms so that posted work runs, then sleeps 10 ms of
        // real time so background threads can progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}
