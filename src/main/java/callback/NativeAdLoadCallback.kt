package callback

import ads.base.AdWrapper

/** Native rule results: an ad arrived (onLoaded, then onResult with its holder), failed or was closed. */
interface NativeAdLoadCallback {
    fun onFailed(message: String)
    fun onLoaded()
    fun onResult(holder: AdWrapper?)
    /** Whether the rule itself puts the ad view into the container. */
    fun shouldClearContainer(): Boolean
    fun onClose()
}
