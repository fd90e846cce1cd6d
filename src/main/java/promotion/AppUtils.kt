/*
 * Static promotion state and helpers: the VIP and rating checks, gift-only mode, the gift list
 * built from PromotionHelper's app list, and store links with a referrer suffix. getGiftList also
 * sets iconCachePath, so it must run before gift icons load.
 */
package promotion

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.preference.PreferenceManager
import fenvaro.iab.lib.vip.KuxunVipApi
import fenvaro.iab.lib.vip.KuxunVipState
import net.fenvaro.android.xmlparser.application.AbstractApplication
import net.fenvaro.android.xmlparser.utils.StoreUtils
import java.io.File

/**
 * Promotion state shared by the exit dialogs: the gifts (the tool app list), whether the app was
 * rated or its ads removed, and leaving the app for the store.
 */
object AppUtils {
    /** Where gift icons are cached. */
    @JvmField
    var iconCachePath: String = ""

    /** True while the user is away in the store, so no app-open ad greets the return. */
    @JvmStatic
    var openedExternally = false

    @JvmStatic
    var fullscreenAdShown = false

    /** A VIP has no ads. */
    @JvmStatic
    fun isAdsRemoved(context: Context): Boolean =
        KuxunVipApi.isInitialized() && KuxunVipState.getInstance().isVip()

    /** The gifts: the promoted apps of the tool app list. */
    @JvmStatic
    fun getGiftList(): ArrayList<AdGift>? {
        // The cache path is set only when an application is held. For an app whose cacheDir is /c,
        // it becomes /c/gift_icons.
        AbstractApplication.getApplication()?.let { iconCachePath = File(it.cacheDir, "gift_icons").path }
        val apps = PromotionHelper.getAppList() ?: return null
        // Each app's description fills both description and shortDescription.
        return apps.mapTo(ArrayList()) { AdGift(it.packageName, it.name, it.description, it.description, it.iconUrl) }
    }

    /** Gifts only, no ads: when the application has promotion on but ads off. */
    @JvmStatic
    fun isGiftOnlyMode(context: Context): Boolean =
        (context.applicationContext as? adcore.DeviceInfo)?.isAdsEnabled() == false

    /**
     * Reads the APP_RATE flag from the default preferences; if it was never set, the result is
     * false.
     */
    @JvmStatic
    fun isRated(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean("APP_RATE", false)

    @JvmStatic
    fun getReferrerTag(): String = AbstractApplication.getApplication()?.packageName.orEmpty()

    @JvmStatic
    fun openStore(activity: Activity, packageName: String, referrer: String) {
        StoreUtils.openStore(activity, "market://details?id=$packageName$referrer")
    }
}
