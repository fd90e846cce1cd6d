/*
 * Keeps the AppConfig from setup and parses its extra config, a JSON object, into an id-to-string
 * table read through getConfig. Each setup call replaces both, because the table is cleared first
 * and no entry from an earlier config survives.
 */
package device

import android.content.Context
import config.AppConfig
import org.json.JSONException
import org.json.JSONObject

/**
 * The application's config as handed to setup: the AppConfig and the table of config ids that
 * its extra config holds.
 */
object DeviceInfo {
    private val configTable = mutableMapOf<Int, String>()

    var appConfig: AppConfig? = null
        private set

    @JvmStatic
    fun setup(context: Context, config: AppConfig) {
        appConfig = config
        configTable.clear()
        val extra = config.getExtraConfig()
        // An empty extra config leaves the table empty, but appConfig is still set.
        if (extra.isEmpty()) return
        try {
            val json = JSONObject(extra)
            for (key in json.keys()) {
                // Keys that are not integers are skipped: {"3":"x","a":"y"} yields only 3 → "x".
                key.toIntOrNull()?.let { configTable[it] = json.getString(key) }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Returns null for any id absent from the extra config, including before setup runs.
     */
    @JvmStatic
    fun getConfig(id: Int): String? = configTable[id]
}
