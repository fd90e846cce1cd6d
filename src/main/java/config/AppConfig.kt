/*
 * Settings the app supplies at setup: style, tag, extra JSON config, and test, debug and promotion
 * switches.
 */
package config

/** The application's own settings handed to DeviceInfo.setup. */
interface AppConfig {
    fun getStyle(): Int
    fun isTestMode(): Boolean
    fun getAppTag(): String
    /** A JSON object of config ids to values, e.g. ad unit keys: {"5318": "key"}. */
    fun getExtraConfig(): String
    fun isPromotionEnabled(): Boolean
    fun isDebug(): Boolean
}
