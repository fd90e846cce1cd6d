/*
 * Declares app-open ad operations that each take an integer rule selecting the ad: loading for a
 * locale index, status checks, and showing with an optional container and callback.
 */
package app.ads

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import callbacks.AppOpenAdLoadCallback
import callbacks.AppOpenAdShowCallback

interface AppOpenAdManager : AdManager {
    fun load(context: Context, rule: Int, localeIndex: Int, callback: AppOpenAdLoadCallback?)
    fun isLoaded(rule: Int): Boolean
    fun isShowing(rule: Int): Boolean
    fun canShow(context: Context, rule: Int): Boolean
    fun isExpired(rule: Int): Boolean
    fun show(activity: Activity, rule: Int, group: ViewGroup?, callback: AppOpenAdShowCallback?)
}
