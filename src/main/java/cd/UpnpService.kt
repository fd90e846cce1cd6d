package cd

import android.util.Log
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import kotlin.concurrent.thread

/** A state variable of a service's SCPD, with its allowedValueList. */
class StateVariable(val name: String, val allowedValues: List<String>)

/** An action argument of a service's SCPD. */
class Argument(val name: String, val direction: String, val relatedStateVariable: StateVariable)

/**
 * One service of a renderer (AVTransport, RenderingControl, ...) with the actions its SCPD
 * declares.
 */
class UpnpService(
    val serviceType: String,
    val serviceId: String,
    val controlUrl: URL,
    private val eventSubUrl: URL?
) {
    val actions = ArrayList<ServiceAction>()

    @Volatile
    private var sid: String? = null

    /**
     * GENA SUBSCRIBE on a background thread; renew re-sends the current SID. A failure is only
     * logged, the state is read by polling anyway.
     */
    fun subscribe(renew: Boolean, callback: Any?) {
        thread(isDaemon = true) {
            val current = sid
            sid = if (renew && current != null) {
                gena("SUBSCRIBE", "SID: $current\r\nTIMEOUT: Second-1800\r\n", callback) ?: current
            } else {
                gena("SUBSCRIBE", "NT: upnp:event\r\nTIMEOUT: Second-1800\r\n", callback)
            }
        }
    }

    /** GENA UNSUBSCRIBE of the current subscription, if there is one. */
    fun unsubscribe(callback: Any?) {
        val current = sid ?: return
        sid = null
        thread(isDaemon = true) { gena("UNSUBSCRIBE", "SID: $current\r\n", callback) }
    }

    /** Sends one GENA request and gives the SID of a 200 answer. */
    private fun gena(method: String, headers: String, callback: Any?): String? {
        val url = eventSubUrl ?: return null
        return try {
            Socket().use { socket ->
                val port = if (url.port == -1) url.defaultPort else url.port
                socket.connect(InetSocketAddress(url.host, port), 5000)
                socket.soTimeout = 5000
                val callbackUrl = callback?.toString() ?: "http://${socket.localAddress.hostAddress}/"
                val callbackHeader = if (method == "SUBSCRIBE" && !headers.startsWith("SID")) "CALLBACK: <$callbackUrl>\r\n" else ""
                val request = "$method ${url.file.ifEmpty { "/" }} HTTP/1.1\r\nHOST: ${url.host}:$port\r\n" +
                    callbackHeader + headers + "Content-Length: 0\r\nConnection: close\r\n\r\n"
                socket.getOutputStream().write(request.toByteArray())
                val lines = socket.getInputStream().bufferedReader().lineSequence().takeWhile { it.isNotEmpty() }.toList()
                if (lines.firstOrNull()?.split(" ")?.getOrNull(1) != "200") return null
                lines.firstOrNull { it.startsWith("SID:", ignoreCase = true) }?.substringAfter(':')?.trim()
            }
        } catch (e: Exception) {
            Log.d("CastTag", "$method $url failed: $e")
            null
        }
    }
}
