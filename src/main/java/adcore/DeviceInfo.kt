/*
 * Every implementer must answer all three questions, because the interface gives no defaults.
 */
package adcore

/**
 * What the application tells the ad rules: the ad unit key for a source and type, whether ads
 * may be shown and whether rules log.
 */
interface DeviceInfo {
    fun getAdsKey(source: Int, type: Int): String
    fun isAdsEnabled(): Boolean
    fun isDebugMode(): Boolean
}
