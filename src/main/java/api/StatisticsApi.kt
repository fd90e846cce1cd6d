/*
 * Sends blocking form-encoded POST requests to a statistics server and parses successful replies
 * into a QueryEventResult. getService reads the server base from the default preferences on every
 * call, Service appends a fixed endpoint path, and Call.execute makes the round trip. The result
 * is a Response holding the status code and the parsed body. One Moshi adapter is built once and
 * shared by every call.
 */
package api

import android.content.Context
import android.preference.PreferenceManager
import com.fenvaro.promotion.statistics.po.QueryEventResult
import com.squareup.moshi.Moshi
import json.AdapterFactory
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Client of the statistics server: form-encoded POSTs answered with a JSON head (and data). The
 * server is the default preference "statistics_server".
 */
object StatisticsApi {
    const val PREF_SERVER = "statistics_server"
    const val DEFAULT_SERVER = "https://statistics.example"
    private val resultAdapter = Moshi.Builder().add(AdapterFactory()).build().adapter(QueryEventResult::class.java)

    fun getService(context: Context): Service {
        // getString can still return null when a null was stored under the key, hence the second
        // fallback.
        val server = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_SERVER, DEFAULT_SERVER)
        return Service(server ?: DEFAULT_SERVER)
    }

    class Service(private val server: String) {
        /** Counts of several events in one request. */
        fun statisticsEventList(headers: Map<String, String>, params: Map<String, String>) =
            Call("$server/statistics/events", headers, params)

        /** The count of one event. */
        fun statisticsEvent(headers: Map<String, String>, params: Map<String, String>) =
            Call("$server/statistics/event", headers, params)
    }

    class Call(private val url: String, private val headers: Map<String, String>, private val params: Map<String, String>) {
        fun execute(): Response {
            // Blocks on the network, so callers must run it off the main thread; the connection is
            // closed in finally even when writing or parsing throws.
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.connectTimeout = 10_000
                connection.readTimeout = 10_000
                connection.doOutput = true
                headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                // Each key and value is URL-encoded separately, e.g. {"a b": "x&y"} becomes
                // a+b=x%26y; an empty map sends an empty body.
                val form = params.entries.joinToString("&") {
                    URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
                }
                connection.outputStream.use { it.write(form.toByteArray()) }
                val code = connection.responseCode
                // The error stream is never read, so any non-2xx reply yields a null body; a JSON
                // parse failure from Moshi propagates to the caller.
                val body = if (code in 200..299) {
                    connection.inputStream.bufferedReader().use { it.readText() }.let { resultAdapter.fromJson(it) }
                } else null
                return Response(code, body)
            } finally {
                connection.disconnect()
            }
        }
    }

    class Response(val code: Int, private val body: QueryEventResult?) {
        fun isSuccessful() = code in 200..299
        fun body() = body
    }
}
