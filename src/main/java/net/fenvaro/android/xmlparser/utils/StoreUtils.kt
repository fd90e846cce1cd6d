/*
 * Sends the user to app store pages. openRatePage and requestInAppReview go to openStorePage with
 * this app's package; it builds a market url for openStore, which falls back to the store's web
 * page.
 */
package net.fenvaro.android.xmlparser.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

/** The app store: installed apps, store pages and rating. */
object StoreUtils {
    @JvmStatic
    fun isAppInstalled(context: Context, packageName: String): Boolean = try {
        // Only whether the lookup throws matters: a found package gives true and an unknown one
        // gives false.
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /** In-app review runs in the store: its rating page opens. */
    @JvmStatic
    fun requestInAppReview(activity: Activity) = openRatePage(activity)

    @JvmStatic
    fun openStorePage(activity: Activity, packageName: String) =
        openStore(activity, "market://details?id=$packageName")

    @JvmStatic
    fun openRatePage(activity: Activity) = openStorePage(activity, activity.packageName)

    /** Opens a market url, or its web page where no store app is there. */
    @JvmStatic
    fun openStore(activity: Activity, marketUrl: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)))
        } catch (e: ActivityNotFoundException) {
            val web = marketUrl.replace("market://", "https://play.google.com/store/apps/")
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(web)))
            } catch (e: ActivityNotFoundException) {
                // With neither a store app nor a browser, the failure is only logged and nothing
                // opens.
                e.printStackTrace()
            }
        }
    }
}
