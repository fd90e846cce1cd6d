/*
 * Device queries: the Android id, whether the layout runs right to left, and whether the Play
 * Store package can be launched.
 */
package net.fenvaro.android.xmlparser.utils

import android.app.Application
import android.content.Context
import android.provider.Settings
import android.view.View
import net.fenvaro.android.xmlparser.application.AbstractApplication

object DeviceUtils {
    /** The device's Android id, as the consent library's test device id. */
    @JvmStatic
    fun getDeviceId(): String {
        // Having no application yet, or no ANDROID_ID, gives an empty string rather than null.
        val app = AbstractApplication.getApplication() ?: return ""
        return Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
    }

    /**
     * Reads the layout direction of the resources' current configuration, which follows its
     * locale.
     */
    @JvmStatic
    fun isRtl(context: Context): Boolean =
        context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL

    /** In-app review needs the Play Store, which this host has not. */
    @JvmStatic
    fun supportsInAppReview(application: Application): Boolean =
        application.packageManager.getLaunchIntentForPackage("com.android.vending") != null
}
