/*
 * Declares banner operations keyed by rule: loading into a container with scenario, size and
 * style, and hiding from it.
 */
package app.ads

import android.content.Context
import android.view.ViewGroup
import callbacks.BannerAdLoadCallback

interface BannerAdManager : AdManager {
    fun load(context: Context, rule: Int, localeIndex: Int, viewGroup: ViewGroup, scenario: String, width: Int, height: Int, style: Int, callback: BannerAdLoadCallback?)
    fun hide(rule: Int, viewGroup: ViewGroup)
}
