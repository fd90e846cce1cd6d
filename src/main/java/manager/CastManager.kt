/*
 * Process-wide cast state: the cast type and device, a lazily created control point, the current
 * renderer model, and an embedded NanoHTTPD server that serves only the file at mediaPath. init
 * must run first, because createModel uses the application with !! and host needs the application
 * and the server's port. SessionStore is the read side of this state, and Manager creates and
 * drops the models.
 */
package manager

import android.app.Application
import android.content.Context
import android.net.wifi.WifiManager
import com.fenvaro.cast_component.data.enums.CastType
import com.fenvaro.cast_component.model.ControlPointModel
import com.fenvaro.cast_component.model.MediaRendererModel
import com.fenvaro.network_state.NetworkStateManager
import device.CastDevice
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.SimpleWebServer
import net.ServerSocketSupplier
import java.io.File

/**
 * The one cast session: what is cast, the connected renderer, the shared control point, the
 * current renderer model and the media server the renderer fetches the chosen file from.
 */
object CastManager {
    @Volatile
    var castType: CastType = CastType.NONE

    @Volatile
    var device: CastDevice? = null

    var application: Application? = null
        private set
    private var server: SimpleWebServer? = null

    /** The one file the media server serves (MRControl.setMediaPath); any other path answers 404. */
    @Volatile
    var mediaPath: String? = null
    /**
     * Read and written only under Manager's lock, in controlPointModel and destroyControlPoint.
     */
    private var controlPoint: ControlPointModel? = null
    private var renderer: MediaRendererModel? = null

    val sessionStore = SessionStore

    /** Starts the session for the application: the network watch and, once, the media server. */
    @Synchronized
    fun init(application: Application) {
        // Calling again with the same application does nothing. A different application
        // re-initialises the network watch but keeps the running server.
        if (this.application === application) return
        this.application = application
        NetworkStateManager.getDefault().init(application)
        if (server != null) return
        // A null host binds every interface, port 0 lets the system pick a free port, and the root
        // / makes each request path an absolute file path.
        val web = object : SimpleWebServer(null, 0, File("/"), true) {
            // Only an exact match between the request URI and mediaPath is served, so any other
            // path on the device is refused.
            override fun serve(session: IHTTPSession): Response =
                if (session.uri == mediaPath) super.serve(session) else notFoundResponse
        }
        web.setServerSocketFactory { ServerSocketSupplier().create() }
        // The second argument runs the server thread as a daemon; the chosen port is read back
        // later as listeningPort in host.
        web.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
        server = web
    }

    object SessionStore {
        fun manager(): Manager = Manager

        internal fun renderer(): MediaRendererModel? = renderer

        fun device(): CastDevice? = device

        fun castType(): CastType = castType

        /** The media server's base URL on this device's Wi-Fi address. */
        @Suppress("DEPRECATION")
        fun host(): String {
            // Without init there is no application, and the result is an empty string.
            val app = application ?: return ""
            val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val ip = wifi.connectionInfo.ipAddress
            // The lowest byte is taken as the first octet: 0x0101A8C0 gives 192.168.1.1.
            val address = "${ip and 0xff}.${ip shr 8 and 0xff}.${ip shr 16 and 0xff}.${ip shr 24 and 0xff}"
            return "http://$address:${server?.listeningPort}"
        }
    }

    object Manager {
        @Synchronized
        fun controlPointModel(): ControlPointModel =
            controlPoint ?: ControlPointModel().also { controlPoint = it }

        @Synchronized
        fun destroyControlPoint() {
            controlPoint?.destroy()
            controlPoint = null
        }

        internal fun createModel(device: CastDevice): MediaRendererModel =
            MediaRendererModel(application!!, device).also { renderer = it }

        /** Drops the renderer model; the connected device stays. */
        fun disconnect() {
            renderer?.release(false)
            renderer = null
        }
    }
}
