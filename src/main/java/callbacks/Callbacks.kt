package callbacks

/** Result of an interstitial (or app-open) load: the loaded value, or why nothing came. */
interface InterstitialAdLoadCallback2<T> {
    fun onLoaded(result: T)
    fun onFailed(message: String)
}

interface InterstitialAdShowCallback {
    fun onShown()
    fun onDismissed()
}

interface AppOpenAdLoadCallback {
    fun onError(message: String)
}

interface AppOpenAdShowCallback {
    fun onError(message: String)
}

/** Banner rule results: the chain failed, or the user closed the banner. */
interface BannerAdLoadCallback {
    fun onFailed(message: String)
    fun onClosed()
}
