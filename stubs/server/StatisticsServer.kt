// Stand-in for the statistics web server the app uploads its event counts to: a NanoHTTPD server
// on loopback that keeps every form it is sent and answers with the JSON head (and data) that
// StatisticsApi parses. The preference "statistics_server" points the client at it.
package server

import fi.iki.elonen.NanoHTTPD
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

class StatisticsServer(private val appId: String = "app") : NanoHTTPD("127.0.0.1", 0) {
    /** Each request as (path, form fields). */
    val received = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()

    /** The head code answered; anything but 200 makes the client keep its events. */
    @Volatile
    var headCode = 200

    val url: String get() = "http://127.0.0.1:$listeningPort"

    override fun serve(session: IHTTPSession): Response {
        if (session.method != Method.POST) return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, MIME_PLAINTEXT, "")
        session.parseBody(HashMap())
        val form = session.parms.toMap()
        received.add(session.uri to form)
        val data = JSONArray()
        when (session.uri) {
            "/statistics/events" -> {
                val counts = JSONObject(form["data"] ?: "{}")
                for (name in counts.keys()) data.put(event(name, counts.getInt(name)))
            }
            "/statistics/event" -> data.put(event(form["evn"].orEmpty(), form["val"]?.toIntOrNull() ?: 0))
            else -> return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "")
        }
        val head = JSONObject().put("code", headCode).put("msg", if (headCode == 200) "ok" else "error")
        return newFixedLengthResponse(Response.Status.OK, "application/json", JSONObject().put("head", head).put("data", data).toString())
    }

    private fun event(name: String, count: Int) = JSONObject().put("app_id", appId).put("ev_total", name).put("val", count)
}
