package cd

import java.io.IOException
import java.net.HttpURLConnection
import kotlin.concurrent.thread

/**
 * A SOAP action of a service. A reply gives its out-arguments (an empty map when it has none), a
 * UPnP fault gives errorCode and errorDescription, an I/O failure throws.
 */
class ServiceAction(val service: UpnpService, val name: String, val arguments: List<Argument>) {

    fun findArgument(name: String): Argument? = arguments.firstOrNull { it.name == name }

    /** declaredOnly sends just the in-arguments the SCPD declares, in its order. */
    fun execute(args: Map<String, String>, declaredOnly: Boolean): Map<String, String> {
        val sent = if (declaredOnly) {
            arguments.filter { it.direction == "in" }.map { it.name to (args[it.name] ?: "") }
        } else {
            args.toList()
        }
        val body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" +
            "<u:$name xmlns:u=\"${service.serviceType}\">" +
            sent.joinToString("") { (key, value) -> "<$key>${UpnpHttp.escape(value)}</$key>" } +
            "</u:$name></s:Body></s:Envelope>"
        val (code, reply) = UpnpHttp.request(
            service.controlUrl, body, mapOf(
                "Content-Type" to "text/xml; charset=\"utf-8\"",
                "SOAPACTION" to "\"${service.serviceType}#$name\""
            )
        )
        if (code == HttpURLConnection.HTTP_OK) {
            val response = UpnpHttp.elements(UpnpHttp.parse(reply).documentElement, name + "Response")
                .firstOrNull() ?: return emptyMap()
            val out = LinkedHashMap<String, String>()
            var child = response.firstChild
            while (child != null) {
                if (child.nodeType == org.w3c.dom.Node.ELEMENT_NODE) out[child.localName ?: child.nodeName] = child.textContent
                child = child.nextSibling
            }
            return out
        }
        val fault = runCatching { UpnpHttp.parse(reply).documentElement }.getOrNull()
            ?: throw IOException("$name answered $code")
        return mapOf(
            "errorCode" to (UpnpHttp.text(fault, "errorCode") ?: code.toString()),
            "errorDescription" to (UpnpHttp.text(fault, "errorDescription") ?: "")
        )
    }

    /** Runs execute on a background thread and hands its result or failure to the callbacks. */
    fun execute(
        args: Map<String, String>,
        declaredOnly: Boolean,
        onResult: (Map<String, String>) -> Unit,
        onError: (Exception) -> Unit
    ) {
        thread(isDaemon = true) {
            val result = try {
                execute(args, declaredOnly)
            } catch (e: Exception) {
                onError(e)
                return@thread
            }
            onResult(result)
        }
    }
}
