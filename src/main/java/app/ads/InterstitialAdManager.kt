/*
 * Declares interstitial operations keyed by rule: loading for a locale index, status checks, and a
 * show call that returns a Boolean to its caller.
 */
package app.ads

import android.app.Activity
import android.content.Context
import callbacks.InterstitialAdLoadCallback2
import callbacks.InterstitialAdShowCallback

interface InterstitialAdManager : AdManager {
    fun load(context: Context, rule: Int, localeIndex: Int, callback: InterstitialAdLoadCallback2<Unit>?)
    fun isLoaded(rule: Int): Boolean
    fun show(activity: Activity, rule: Int, scenario: String, callback: InterstitialAdShowCallback?): Boolean
    fun isShowing(rule: Int): Boolean
}
