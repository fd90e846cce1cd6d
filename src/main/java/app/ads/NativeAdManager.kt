/*
 * Declares native ad operations keyed by rule: loading into a container between a min and a max
 * bound, and hiding.
 */
package app.ads

import android.content.Context
import android.view.ViewGroup
import callback.NativeAdLoadCallback

interface NativeAdManager : AdManager {
    fun load(context: Context, rule: Int, localeIndex: Int, viewGroup: ViewGroup, scenario: String, min: Int, max: Int, callback: NativeAdLoadCallback?)
    fun hide(rule: Int, viewGroup: ViewGroup)
}
