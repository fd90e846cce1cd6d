/*
 * Discovers media renderers on the local network over SSDP. start opens one UDP socket, and a
 * daemon thread reads every reply that arrives on it. A reply from an unseen renderer starts a
 * thread that fetches the device and service descriptions, then adds the device and notifies the
 * listeners. A byebye removes a known device and notifies them too. The device map, the
 * in-progress set and the listener list are shared across these threads, so callbacks arrive on
 * background threads.
 */
package upnp

import android.util.Log
import cd.Argument
import cd.ServiceAction
import cd.StateVariable
import cd.UpnpHttp
import cd.UpnpService
import device.CastDevice
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * SSDP control point: sends M-SEARCH for media renderers to searchAddress (host:port), reads each
 * new renderer's description and SCPDs, and reports renderers added and said goodbye (byebye).
 */
class UpnpControlPoint(private val searchAddress: String) {
    interface DeviceListener {
        fun deviceAdded(device: CastDevice)
        fun deviceRemoved(device: CastDevice)
    }

    /**
     * Copy-on-write, so background threads can notify while listeners are being added; a listener
     * already present is not added twice.
     */
    private val listeners = CopyOnWriteArrayList<DeviceListener>()
    /**
     * Keyed by the id of each device as read from its description.
     */
    private val devices = ConcurrentHashMap<String, CastDevice>()
    /**
     * Holds the udns whose description is being fetched, so repeated replies from one renderer
     * start only one fetch.
     */
    private val reading = ConcurrentHashMap.newKeySet<String>()

    @Volatile
    private var socket: DatagramSocket? = null

    fun addDeviceListener(listener: DeviceListener) {
        listeners.addIfAbsent(listener)
    }

    /** Opens the socket the search is sent from and the answers come back to. */
    fun initialize() {
        if (socket != null) return
        val opened = DatagramSocket()
        socket = opened
        thread(isDaemon = true, name = "ssdp-receive") { receive(opened) }
    }

    fun start() {
        initialize()
        statrAction()
    }

    /** Sends one M-SEARCH (off the calling thread, which may be the main one). */
    fun statrAction() {
        val current = socket ?: return
        // searchAddress must be host:port with a numeric port. It is split at its last colon, and
        // a missing port makes toInt throw on the calling thread.
        val host = searchAddress.substringBeforeLast(':')
        val port = searchAddress.substringAfterLast(':').toInt()
        // MX: 1 asks renderers to answer within one second, and ST limits the answers to
        // MediaRenderer:1 devices.
        val message = "M-SEARCH * HTTP/1.1\r\nHOST: $searchAddress\r\nMAN: \"ssdp:discover\"\r\n" +
            "MX: 1\r\nST: $MEDIA_RENDERER\r\n\r\n"
        val bytes = message.toByteArray()
        thread(isDaemon = true, name = "ssdp-search") {
            try {
                current.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName(host), port))
            } catch (e: Exception) {
                Log.d("CastTag", "M-SEARCH to $searchAddress failed: $e")
            }
        }
    }

    /** Closes the socket and forgets the renderers; start opens a new one. */
    fun stop() {
        // Closing the socket makes the blocked receive throw, which ends the reading loop.
        socket?.close()
        socket = null
        // Devices are forgotten without any deviceRemoved calls.
        devices.clear()
    }

    private fun receive(from: DatagramSocket) {
        // One buffer serves every packet; each packet becomes a String before the next receive
        // overwrites it. Datagrams longer than 8192 bytes are cut.
        val buffer = ByteArray(8192)
        while (!from.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                from.receive(packet)
            } catch (e: Exception) {
                return
            }
            onMessage(String(packet.data, 0, packet.length), from)
        }
    }

    private fun onMessage(message: String, from: DatagramSocket) {
        // Skips the start line and splits each header at its first colon, so values keep their own
        // colons. USN: uuid:abc::urn:schemas-upnp-org:device:MediaRenderer:1 gives the key USN and
        // the udn uuid:abc. A repeated header keeps its last value.
        val headers = message.split("\r\n").drop(1).filter { it.contains(':') }
            .associate { it.substringBefore(':').trim().uppercase() to it.substringAfter(':').trim() }
        val udn = headers["USN"]?.substringBefore("::") ?: return
        // Checked before the type filter, so a byebye of any type removes a known device;
        // listeners are told only when a device was removed.
        if (headers["NTS"] == "ssdp:byebye") {
            devices.remove(udn)?.let { gone -> listeners.forEach { it.deviceRemoved(gone) } }
            return
        }
        // Search answers carry ST and announcements carry NT; only this exact type is taken
        // further.
        if ((headers["ST"] ?: headers["NT"]) != MEDIA_RENDERER) return
        val location = headers["LOCATION"] ?: return
        if (devices.containsKey(udn) || !reading.add(udn)) return
        thread(isDaemon = true, name = "upnp-description") {
            try {
                val device = readDescription(URL(location))
                // socket === from drops a result that arrives after stop or a restart, and
                // putIfAbsent lets only the first thread add a device.
                if (socket === from && devices.putIfAbsent(device.deviceId, device) == null) {
                    listeners.forEach { it.deviceAdded(device) }
                }
            } catch (e: Exception) {
                Log.d("CastTag", "description $location failed: $e")
            } finally {
                // Cleared on failure as well, so the next reply tries the fetch again.
                reading.remove(udn)
            }
        }
    }

    private fun readDescription(location: URL): CastDevice {
        val root = UpnpHttp.parse(UpnpHttp.get(location)).documentElement
        // A URLBase, when present, replaces the description's own URL as the base for the relative
        // service URLs.
        val base = UpnpHttp.text(root, "URLBase")?.let { URL(it) } ?: location
        val services = UpnpHttp.elements(root, "service").map { element ->
            val service = UpnpService(
                UpnpHttp.text(element, "serviceType") ?: "",
                UpnpHttp.text(element, "serviceId") ?: "",
                URL(base, UpnpHttp.text(element, "controlURL") ?: ""),
                UpnpHttp.text(element, "eventSubURL")?.let { URL(base, it) }
            )
            // A failed SCPD fetch or parse throws out of readDescription, so the whole device is
            // skipped.
            UpnpHttp.text(element, "SCPDURL")?.let { readScpd(service, URL(base, it)) }
            service
        }
        val friendlyName = UpnpHttp.text(root, "friendlyName") ?: location.host
        return CastDevice(
            UpnpHttp.text(root, "UDN") ?: location.toString(),
            UpnpHttp.text(root, "modelName") ?: friendlyName,
            friendlyName,
            UpnpHttp.text(root, "serialNumber") ?: UpnpHttp.text(root, "modelDescription"),
            location.toString(),
            services
        )
    }

    private fun readScpd(service: UpnpService, url: URL) {
        val root = UpnpHttp.parse(UpnpHttp.get(url)).documentElement
        val variables = UpnpHttp.elements(root, "stateVariable").associate { element ->
            val name = UpnpHttp.text(element, "name") ?: ""
            name to StateVariable(name, UpnpHttp.elements(element, "allowedValue").map { it.textContent.trim() })
        }
        UpnpHttp.elements(root, "action").forEach { action ->
            val arguments = UpnpHttp.elements(action, "argument").map { argument ->
                val related = UpnpHttp.text(argument, "relatedStateVariable") ?: ""
                // direction defaults to in, and a related variable the SCPD does not declare
                // becomes an empty variable of that name.
                Argument(
                    UpnpHttp.text(argument, "name") ?: "",
                    UpnpHttp.text(argument, "direction") ?: "in",
                    variables[related] ?: StateVariable(related, emptyList())
                )
            }
            service.actions.add(ServiceAction(service, UpnpHttp.text(action, "name") ?: "", arguments))
        }
    }

    companion object {
        const val MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1"
    }
}
