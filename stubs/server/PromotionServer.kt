// Stand-in for the promotion web server (update lists, tool app list): a NanoHTTPD server on
// loopback serving the files put into it, with their Last-Modified date, and keeping the paths it
// was asked for. The preference "promotion_server" points the app at it.
package server

import fi.iki.elonen.NanoHTTPD
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class PromotionServer : NanoHTTPD("127.0.0.1", 0) {
    private val files = ConcurrentHashMap<String, Pair<String, Long>>()
    val requested = CopyOnWriteArrayList<String>()

    val url: String get() = "http://127.0.0.1:$listeningPort"

    /** Serves body at path, last modified at lastModified (ms, whole seconds). */
    fun put(path: String, body: String, lastModified: Long) {
        files[path] = body to lastModified
    }

    override fun serve(session: IHTTPSession): Response {
        requested.add(session.uri)
        val (body, lastModified) = files[session.uri]
            ?: return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "")
        val mime = if (session.uri.endsWith(".xml")) "text/xml" else "application/json"
        return newFixedLengthResponse(Response.Status.OK, mime, body).apply {
            addHeader("Last-Modified", httpDate(lastModified))
        }
    }

    private fun httpDate(time: Long) = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("GMT") }.format(Date(time))
}
