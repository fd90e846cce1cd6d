/*
 * Routes the editing tool screens' promotion calls. The media app list and the gift refresh go to
 * PromotionHelper, and the consent request goes to the application-wide AdsHelper instance. One
 * file-select listener at a time is kept in the object's own state: a screen sets it and clears it
 * again later.
 */
package promotion

import android.app.Activity
import android.app.Application
import com.fenvaro.promotion.ads.helper.AdsHelper
import consent.ConsentCallback

/**
 * The promotion hooks of the editing tool screens: the media app list, the consent request before
 * their banner, and the screen that takes the files picked in an app of the list.
 */
object VideoToolUtils {
    /**
     * Process-wide, so it outlives the screen that set it until clearFileSelectListener drops it.
     */
    private var fileSelectListener: FileSelectListener? = null

    /** Loads the media app list (the apps offered to pick media from). */
    fun loadAppList(activity: Activity, appListPath: String) {
        PromotionHelper.loadAppList(activity, appListPath)
    }

    /** The tool screen that takes picked files from now on. */
    fun setFileSelectListener(activity: Activity, listener: FileSelectListener) {
        fileSelectListener = listener
    }

    fun requestConsent(activity: Activity, callback: ConsentCallback) {
        // Uses the AdsHelper instance tied to the application, which all screens share; the
        // activity and callback are passed through as given.
        AdsHelper.getInstance(activity.application).requestConsent(activity, callback)
    }

    /** On each resume: the gift views show the current app list. */
    fun refreshGifts(activity: Activity) {
        PromotionHelper.refresh(activity)
    }

    /** Files picked in an app of the list; a tool screen that took them hands them back here, done. */
    fun handleSelectedFiles(paths: ArrayList<String>) {
    }

    fun clearFileSelectListener(application: Application) {
        fileSelectListener = null
    }
}
