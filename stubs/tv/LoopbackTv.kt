// Stand-in for the TV: a small UPnP/DLNA media renderer on loopback. It answers an SSDP search,
// serves its description and SCPDs, runs the AVTransport and RenderingControl actions on its own
// state (the URI it was given, which it fetches once, and the title of the DIDL-Lite metadata, which
// it parses; play/pause/stop/seek on a clock, volume and mute), accepts GENA SUBSCRIBE/UNSUBSCRIBE and says byebye to its searchers when closed.
// Tests and runs start it; the app's search setting (StreamManager.searchAddress) points at it.
package tv

import org.w3c.dom.Element
import java.io.Closeable
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.concurrent.thread

class LoopbackTv(
    val friendlyName: String = "Loopback TV",
    private val durationMs: Long = 30_000,
    private val declaresChannel: Boolean = true
) : Closeable {
    val udn = "uuid:" + UUID.randomUUID()
    private val loopback = InetAddress.getByName("127.0.0.1")
    /**
     * Bound to a random loopback port and joined to no group, unlike a UPnP device, which listens
     * on the SSDP multicast group; only searches sent straight to searchAddress reach it.
     */
    private val ssdp = DatagramSocket(0, loopback)
    private val http = ServerSocket(0, 50, loopback)
    private val searchers = CopyOnWriteArraySet<SocketAddress>()

    /** Where the app's search is pointed. */
    val searchAddress: String get() = "127.0.0.1:${ssdp.localPort}"

    var transportState = "NO_MEDIA_PRESENT"
        private set
    var currentUri = ""
        private set
    var volume = 10
        private set
    var mute = false
        private set
    /** Where playback stands, in ms. */
    var position = 0L
        private set
    /** The dc:title of the metadata sent with the URI. */
    var title = ""
        private set
    private var metaData = ""
    private var playStart = 0L

    init {
        thread(isDaemon = true, name = "tv-ssdp") { ssdpLoop() }
        thread(isDaemon = true, name = "tv-http") { httpLoop() }
    }

    override fun close() {
        // Byebye goes as unicast only to addresses that searched, and no ssdp:alive is ever sent,
        // whereas a UPnP device announces both to the multicast group.
        val byebye = "NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nNT: $RENDERER\r\nNTS: ssdp:byebye\r\n" +
            "USN: $udn::$RENDERER\r\n\r\n"
        searchers.forEach { runCatching { ssdp.send(DatagramPacket(byebye.toByteArray(), byebye.length, it)) } }
        ssdp.close()
        http.close()
    }

    private fun ssdpLoop() {
        val buffer = ByteArray(4096)
        while (!ssdp.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            runCatching { ssdp.receive(packet) }.onFailure { return }
            val message = String(packet.data, 0, packet.length)
            val st = message.lines().firstOrNull { it.startsWith("ST:", true) }?.substringAfter(':')?.trim()
            // Answers only these three targets, at once, with a USN always ending in the renderer
            // type; a UPnP device also answers searches for its uuid and service types, waits a
            // random delay up to MX, and gives each target its own USN.
            if (!message.startsWith("M-SEARCH") || st !in listOf("ssdp:all", "upnp:rootdevice", RENDERER)) continue
            searchers.add(packet.socketAddress)
            val reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n" +
                "LOCATION: http://127.0.0.1:${http.localPort}/description.xml\r\nSERVER: Linux/1.0 UPnP/1.0 LoopbackTv/1.0\r\n" +
                "ST: $st\r\nUSN: $udn::$RENDERER\r\n\r\n"
            runCatching { ssdp.send(DatagramPacket(reply.toByteArray(), reply.length, packet.socketAddress)) }
        }
    }

    private fun httpLoop() {
        while (!http.isClosed) {
            val socket = runCatching { http.accept() }.getOrNull() ?: return
            thread(isDaemon = true) { socket.use { serve(it) } }
        }
    }

    private fun serve(socket: Socket) {
        val input = socket.getInputStream()
        val head = readHead(input).split("\r\n")
        val (method, path) = head[0].split(" ").let { it[0] to it.getOrElse(1) { "/" } }
        val headers = head.drop(1).associate { it.substringBefore(':').trim().uppercase() to it.substringAfter(':').trim() }
        val body = String(input.readNBytes(headers["CONTENT-LENGTH"]?.toIntOrNull() ?: 0), Charsets.UTF_8)
        val (status, extra, content) = when {
            method == "GET" && path == "/description.xml" -> Triple(200, "", description())
            method == "GET" && path.startsWith("/scpd/") -> scpd(path.removePrefix("/scpd/"))
                ?.let { Triple(200, "", it) } ?: Triple(404, "", "")
            method == "POST" && path.startsWith("/control/") -> soap(body)
            // Any SUBSCRIBE succeeds but no event is ever sent, unlike UPnP, where an initial
            // NOTIFY with the evented state follows each subscription.
            method == "SUBSCRIBE" -> Triple(200, "SID: ${headers["SID"] ?: "uuid:" + UUID.randomUUID()}\r\nTIMEOUT: Second-1800\r\n", "")
            method == "UNSUBSCRIBE" -> Triple(200, "", "")
            else -> Triple(404, "", "")
        }
        val bytes = content.toByteArray(Charsets.UTF_8)
        socket.getOutputStream().write(
            ("HTTP/1.1 $status ${if (status == 200) "OK" else "Error"}\r\nContent-Type: text/xml; charset=\"utf-8\"\r\n" +
                "${extra}Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n").toByteArray() + bytes
        )
    }

    private fun readHead(input: InputStream): String {
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) {
            val c = input.read()
            if (c < 0) break
            head.append(c.toChar())
        }
        return head.toString().trimEnd()
    }

    @Synchronized
    private fun soap(body: String): Triple<Int, String, String> {
        val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        val envelope = factory.newDocumentBuilder().parse(body.byteInputStream()).documentElement
        val action = children(envelope.getElementsByTagNameNS("*", "Body").item(0) as Element).first()
        val args = children(action).associate { it.localName to it.textContent }
        val service = action.namespaceURI
        // InstanceID, Channel and Play's Speed are never read, so any value passes, where a UPnP
        // renderer faults an unknown instance or an unsupported speed.
        tick()
        // GetProtocolInfo, though listed in the SCPD, falls to the Invalid Action fault, unlike
        // UPnP's ConnectionManager, which answers it with the protocols served and accepted.
        val out: List<Pair<String, String>> = when (action.localName) {
            "SetAVTransportURI" -> {
                val uri = args["CurrentURI"] ?: ""
                if (!reachable(uri)) return fault(716, "Resource not found")
                val meta = args["CurrentURIMetaData"] ?: ""
                val didl = if (meta.isEmpty()) null else runCatching { factory.newDocumentBuilder().parse(meta.byteInputStream()) }
                    .getOrElse { return fault(402, "Invalid Args") }
                title = didl?.getElementsByTagNameNS("http://purl.org/dc/elements/1.1/", "title")?.item(0)?.textContent ?: ""
                currentUri = uri
                metaData = meta
                position = 0
                transportState = "STOPPED"
                emptyList()
            }
            "GetTransportInfo" -> listOf("CurrentTransportState" to transportState, "CurrentTransportStatus" to "OK", "CurrentSpeed" to "1")
            "GetPositionInfo" -> listOf(
                "Track" to "1", "TrackDuration" to time(mediaDuration()), "TrackMetaData" to metaData,
                "TrackURI" to currentUri, "RelTime" to time(position), "AbsTime" to time(position),
                "RelCount" to "2147483647", "AbsCount" to "2147483647"
            )
            "GetMediaInfo" -> listOf(
                "NrTracks" to if (currentUri.isEmpty()) "0" else "1", "MediaDuration" to time(mediaDuration()),
                "CurrentURI" to currentUri, "CurrentURIMetaData" to metaData, "NextURI" to "", "NextURIMetaData" to "",
                "PlayMedium" to "NETWORK", "RecordMedium" to "NOT_IMPLEMENTED", "WriteStatus" to "NOT_IMPLEMENTED"
            )
            "Play" -> {
                if (currentUri.isEmpty()) return fault(701, "Transition not available")
                if (position >= durationMs) position = 0
                playStart = System.currentTimeMillis() - position
                transportState = "PLAYING"
                emptyList()
            }
            "Pause" -> {
                if (transportState != "PLAYING") return fault(701, "Transition not available")
                transportState = "PAUSED_PLAYBACK"
                emptyList()
            }
            "Stop" -> {
                position = 0
                if (currentUri.isNotEmpty()) transportState = "STOPPED"
                emptyList()
            }
            "Seek" -> {
                val target = parse(args["Target"]) ?: return fault(711, "Illegal seek target")
                if (args["Unit"] !in listOf("REL_TIME", "ABS_TIME")) return fault(710, "Seek mode not supported")
                position = target.coerceIn(0, durationMs)
                playStart = System.currentTimeMillis() - position
                emptyList()
            }
            "GetVolume" -> listOf("CurrentVolume" to volume.toString())
            "SetVolume" -> {
                volume = args["DesiredVolume"]?.toIntOrNull()?.takeIf { it in 0..100 } ?: return fault(402, "Invalid Args")
                emptyList()
            }
            "GetMute" -> listOf("CurrentMute" to if (mute) "1" else "0")
            "SetMute" -> {
                // Only 1 and true mute; any other value, UPnP's yes included, unmutes.
                mute = args["DesiredMute"] == "1" || args["DesiredMute"] == "true"
                emptyList()
            }
            else -> return fault(401, "Invalid Action")
        }
        val content = out.joinToString("") { (name, value) -> "<$name>${escape(value)}</$name>" }
        return Triple(200, "", envelope("<u:${action.localName}Response xmlns:u=\"$service\">$content</u:${action.localName}Response>"))
    }

    /** Playing runs on the clock and stops at the end, keeping the position there. */
    private fun tick() {
        if (transportState != "PLAYING") return
        position = System.currentTimeMillis() - playStart
        if (position >= durationMs) {
            position = durationMs
            transportState = "STOPPED"
        }
    }

    private fun mediaDuration() = if (currentUri.isEmpty()) 0 else durationMs

    private fun reachable(uri: String): Boolean = runCatching {
        val connection = URL(uri).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 3000
            connection.readTimeout = 3000
            connection.inputStream.use { it.read() }
            connection.responseCode == 200
        } finally {
            connection.disconnect()
        }
    }.getOrDefault(false)

    private fun fault(code: Int, description: String) = Triple(
        500, "", envelope(
            "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>" +
                "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>$code</errorCode>" +
                "<errorDescription>$description</errorDescription></UPnPError></detail></s:Fault>"
        )
    )

    private fun envelope(content: String) = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
        "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
        "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>$content</s:Body></s:Envelope>"

    private fun children(parent: Element): List<Element> {
        val nodes = parent.childNodes
        return (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }
    }

    private fun time(ms: Long): String {
        val s = ms / 1000
        return String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
    }

    private fun parse(time: String?): Long? {
        val parts = time?.substringBefore('.')?.split(':')?.map { it.toLongOrNull() ?: return null } ?: return null
        return if (parts.size == 3) ((parts[0] * 60 + parts[1]) * 60 + parts[2]) * 1000 else null
    }

    private fun escape(value: String) = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun description(): String {
        val services = SERVICES.keys.joinToString("") { name ->
            "<service><serviceType>urn:schemas-upnp-org:service:$name:1</serviceType>" +
                "<serviceId>urn:upnp-org:serviceId:$name</serviceId><SCPDURL>/scpd/$name.xml</SCPDURL>" +
                "<controlURL>/control/$name</controlURL><eventSubURL>/event/$name</eventSubURL></service>"
        }
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major>" +
            "<minor>0</minor></specVersion><device><deviceType>$RENDERER</deviceType><friendlyName>${escape(friendlyName)}</friendlyName>" +
            "<manufacturer>Loopback</manufacturer><modelName>LoopbackTv</modelName><modelDescription>Loopback media renderer</modelDescription>" +
            "<serialNumber>LB-0001</serialNumber><UDN>$udn</UDN><serviceList>$services</serviceList></device></root>"
    }

    private fun scpd(file: String): String? {
        val actions = SERVICES[file.removeSuffix(".xml")] ?: return null
        val variables = LinkedHashSet<String>()
        val actionXml = actions.joinToString("") { action ->
            val name = action.substringBefore('(')
            val arguments = action.substringAfter('(').removeSuffix(")").split(',').filter { it.isNotEmpty() }
                .filter { declaresChannel || it != "in Channel=A_ARG_TYPE_Channel" }
                .joinToString("") { argument ->
                    val (direction, rest) = argument.split(' ')
                    val variable = rest.substringAfter('=')
                    variables.add(variable)
                    "<argument><name>${rest.substringBefore('=')}</name><direction>$direction</direction>" +
                        "<relatedStateVariable>$variable</relatedStateVariable></argument>"
                }
            "<action><name>$name</name><argumentList>$arguments</argumentList></action>"
        }
        // Every state variable is a non-evented string, unlike UPnP, where Volume is ui2, Mute
        // boolean and LastChange evented.
        val variableXml = variables.joinToString("") { name ->
            val allowed = ALLOWED[name]?.joinToString("") { "<allowedValue>$it</allowedValue>" }
                ?.let { "<allowedValueList>$it</allowedValueList>" } ?: ""
            "<stateVariable sendEvents=\"no\"><name>$name</name><dataType>string</dataType>$allowed</stateVariable>"
        }
        return "<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><specVersion><major>1</major>" +
            "<minor>0</minor></specVersion><actionList>$actionXml</actionList><serviceStateTable>$variableXml</serviceStateTable></scpd>"
    }

    companion object {
        const val RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1"
        private const val ID = "in InstanceID=A_ARG_TYPE_InstanceID"
        /**
         * AVTransport lacks actions UPnP requires, such as Next, Previous, GetDeviceCapabilities
         * and GetTransportSettings, and ConnectionManager lacks GetCurrentConnectionIDs and
         * GetCurrentConnectionInfo.
         */
        private val SERVICES = mapOf(
            "AVTransport" to listOf(
                "SetAVTransportURI($ID,in CurrentURI=AVTransportURI,in CurrentURIMetaData=AVTransportURIMetaData)",
                "GetTransportInfo($ID,out CurrentTransportState=TransportState,out CurrentTransportStatus=TransportStatus,out CurrentSpeed=TransportPlaySpeed)",
                "GetPositionInfo($ID,out Track=CurrentTrack,out TrackDuration=CurrentTrackDuration,out TrackMetaData=CurrentTrackMetaData," +
                    "out TrackURI=CurrentTrackURI,out RelTime=RelativeTimePosition,out AbsTime=AbsoluteTimePosition," +
                    "out RelCount=RelativeCounterPosition,out AbsCount=AbsoluteCounterPosition)",
                "GetMediaInfo($ID,out NrTracks=NumberOfTracks,out MediaDuration=CurrentMediaDuration,out CurrentURI=AVTransportURI," +
                    "out CurrentURIMetaData=AVTransportURIMetaData,out NextURI=NextAVTransportURI,out NextURIMetaData=NextAVTransportURIMetaData," +
                    "out PlayMedium=PlaybackStorageMedium,out RecordMedium=RecordStorageMedium,out WriteStatus=RecordMediumWriteStatus)",
                "Play($ID,in Speed=TransportPlaySpeed)",
                "Pause($ID)",
                "Stop($ID)",
                "Seek($ID,in Unit=A_ARG_TYPE_SeekMode,in Target=A_ARG_TYPE_SeekTarget)"
            ),
            "RenderingControl" to listOf(
                "GetVolume($ID,in Channel=A_ARG_TYPE_Channel,out CurrentVolume=Volume)",
                "SetVolume($ID,in Channel=A_ARG_TYPE_Channel,in DesiredVolume=Volume)",
                "GetMute($ID,in Channel=A_ARG_TYPE_Channel,out CurrentMute=Mute)",
                "SetMute($ID,in Channel=A_ARG_TYPE_Channel,in DesiredMute=Mute)"
            ),
            "ConnectionManager" to listOf(
                "GetProtocolInfo(out Source=SourceProtocolInfo,out Sink=SinkProtocolInfo)"
            )
        )
        private val ALLOWED = mapOf(
            "A_ARG_TYPE_SeekMode" to listOf("REL_TIME", "ABS_TIME"),
            "A_ARG_TYPE_Channel" to listOf("Master"),
            "TransportState" to listOf("STOPPED", "PLAYING", "PAUSED_PLAYBACK", "TRANSITIONING", "NO_MEDIA_PRESENT")
        )
    }
}
