/*
 * Runs every GL call on one HandlerThread. CameraX hands in the input request and the output
 * surfaces, each posted to that thread, and the first of them sets up EGL, the external texture
 * and the program. Each new camera frame calls draw on the same thread, which renders it once into
 * every registered output. Only that thread touches the EGL state and the outputs map; update
 * writes shape and filter from any thread for the next frame.
 */
package effect

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import androidx.camera.core.SurfaceOutput
import androidx.camera.core.SurfaceProcessor
import androidx.camera.core.SurfaceRequest
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executor

/**
 * The floating camera's frame effect: an OpenGL ES 2 pass on its own thread that draws each camera
 * frame to the outputs with the window's shape (0 rectangle, 1 circle: outside the inscribed circle
 * is cleared) and a colour filter (0 none, 1 bright, 2 warm, 3 dark), as set by [update].
 */
class CameraSurfaceProcessor : SurfaceProcessor {
    /**
     * The thread starts at construction. The handler and the executor both post to its looper, so
     * the EGL context made current there stays valid for every later call.
     */
    private val thread = HandlerThread("CameraSurfaceProcessor").apply { start() }
    private val handler = Handler(thread.looper)
    private val executor = Executor { handler.post(it) }

    /**
     * Volatile, so values written by update on another thread reach the next draw. The two fields
     * change separately, so one frame can pick up the new shape with the old filter.
     */
    @Volatile private var shape = 0
    @Volatile private var filter = 0

    private var display: EGLDisplay? = null
    private var context: EGLContext? = null
    private var config: EGLConfig? = null
    private var program = 0
    private var texture = 0
    private val outputs = LinkedHashMap<SurfaceOutput, EGLSurface>()
    private val texMatrix = FloatArray(16)
    private val outMatrix = FloatArray(16)
    /**
     * Eight floats of four bytes (32 bytes) hold the corners (-1,-1), (1,-1), (-1,1), (1,1) in
     * triangle-strip order, covering all of clip space. position(0) makes GL read from the first
     * vertex.
     */
    private val quad = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer()
        .put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)).apply { position(0) }

    fun update(shape: Int, filter: Int) {
        this.shape = shape
        this.filter = filter
    }

    override fun onInputSurface(request: SurfaceRequest) {
        handler.post {
            if (!setUpGl()) {
                request.willNotProvideSurface()
                return@post
            }
            val input = SurfaceTexture(texture)
            input.setDefaultBufferSize(request.resolution.width, request.resolution.height)
            val surface = Surface(input)
            input.setOnFrameAvailableListener({ draw(it) }, handler)
            request.provideSurface(surface, executor) {
                // When CameraX releases the surface, the frame listener is removed first, so no
                // further frame reaches draw.
                input.setOnFrameAvailableListener(null)
                input.release()
                surface.release()
            }
        }
    }

    override fun onOutputSurface(output: SurfaceOutput) {
        handler.post {
            if (!setUpGl()) {
                output.close()
                return@post
            }
            // The close callback removes the output before destroying its EGL surface, so draw no
            // longer visits it.
            val surface = output.getSurface(executor) {
                outputs.remove(output)?.let { EGL14.eglDestroySurface(display, it) }
                output.close()
            }
            // The output joins the map only after its close callback is registered; frames drawn
            // before this point skip it.
            outputs[output] = EGL14.eglCreateWindowSurface(display, config, surface, intArrayOf(EGL14.EGL_NONE), 0)
        }
    }

    /** Makes the EGL context, the external texture and the program once; false when there is no GL. */
    private fun setUpGl(): Boolean {
        // A failure before the program exists leaves program at 0, so the next surface request
        // runs the whole setup again.
        if (program != 0) return true
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (display == null || display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, IntArray(2), 0, IntArray(2), 1)) return false
        val configs = arrayOfNulls<EGLConfig>(1)
        // 8-bit RGBA, ES 2 capable and recordable, so the same config can make window surfaces for
        // a video encoder's input.
        val attributes = intArrayOf(EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE)
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, IntArray(1), 0) || configs[0] == null) return false
        config = configs[0]
        context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
        // A 1×1 pbuffer lets the context be made current before any output exists, which the
        // texture and program calls need.
        val pbuffer = EGL14.eglCreatePbufferSurface(display, config, intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
        EGL14.eglMakeCurrent(display, pbuffer, pbuffer, context)
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        texture = textures[0]
        // The external target is what the SurfaceTexture fills and what samplerExternalOES reads.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX))
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT))
        GLES20.glLinkProgram(program)
        return program != 0
    }

    private fun shader(type: Int, source: String): Int =
        GLES20.glCreateShader(type).also {
            GLES20.glShaderSource(it, source)
            GLES20.glCompileShader(it)
        }

    private fun draw(input: SurfaceTexture) {
        // Latches the newest camera frame into the texture; older unread frames are skipped.
        input.updateTexImage()
        input.getTransformMatrix(texMatrix)
        for ((output, surface) in outputs) {
            EGL14.eglMakeCurrent(display, surface, surface, context)
            output.updateTransformMatrix(outMatrix, texMatrix)
            val size = IntArray(2)
            EGL14.eglQuerySurface(display, surface, EGL14.EGL_WIDTH, size, 0)
            EGL14.eglQuerySurface(display, surface, EGL14.EGL_HEIGHT, size, 1)
            GLES20.glViewport(0, 0, size[0], size[1])
            // Clears to transparent so the area cut away by the circle shape stays transparent.
            GLES20.glClearColor(0f, 0f, 0f, 0f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            GLES20.glUseProgram(program)
            val position = GLES20.glGetAttribLocation(program, "aPosition")
            GLES20.glEnableVertexAttribArray(position)
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 8, quad)
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, outMatrix, 0)
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uShape"), shape)
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uFilter"), filter)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            // Stamps the frame with the camera timestamp in nanoseconds, so an encoder keeps the
            // capture timing.
            EGLExt.eglPresentationTimeANDROID(display, surface, input.timestamp)
            EGL14.eglSwapBuffers(display, surface)
        }
    }

    companion object {
        /**
         * Maps clip-space corners to 0..1 texture coordinates before the matrix transform, e.g.
         * (-1,-1) to (0,0) and (1,1) to (1,1). vPosition keeps the clip-space position for the
         * circle test.
         */
        private const val VERTEX = """
            attribute vec4 aPosition;
            uniform mat4 uTexMatrix;
            varying vec2 vTexCoord;
            varying vec2 vPosition;
            void main() {
                gl_Position = aPosition;
                vPosition = aPosition.xy;
                vTexCoord = (uTexMatrix * vec4((aPosition.xy + 1.0) * 0.5, 0.0, 1.0)).xy;
            }"""

        /**
         * Filter 1 scales by 1.3 capped at 1 (0.8 becomes 1.0), 2 raises red by 10% and cuts blue
         * by 20%, and 3 keeps 60%; other values leave the colour. Shape 1 clears pixels farther
         * than 1 from the centre in clip space: a corner at (1,1), length 1.41, is cleared, and an
         * edge midpoint at (1,0) is kept.
         */
        private const val FRAGMENT = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            uniform samplerExternalOES sTexture;
            uniform int uShape;
            uniform int uFilter;
            varying vec2 vTexCoord;
            varying vec2 vPosition;
            void main() {
                vec4 color = texture2D(sTexture, vTexCoord);
                if (uFilter == 1) color.rgb = min(color.rgb * 1.3, 1.0);
                else if (uFilter == 2) color.rgb = clamp(color.rgb * vec3(1.1, 1.0, 0.8), 0.0, 1.0);
                else if (uFilter == 3) color.rgb = color.rgb * 0.6;
                if (uShape == 1 && length(vPosition) > 1.0) color = vec4(0.0);
                gl_FragColor = color;
            }"""
    }
}
