/*
 * Holds the promotion state for the whole process: the last tool app list, the gift switch view of
 * each screen, and whether the app dialog has shown. Lists are fetched and parsed on plain threads
 * and applied on the main thread through mainHandler; setAppList pushes each new list into every
 * registered view. Screens register views through setGiftSwitchView or setupGiftMenu and must
 * detach so the map drops them. refresh re-applies the list and starts an update check whose
 * answer may open a dialog, and release resets everything.
 */
package promotion

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Xml
import android.view.MenuItem
import android.view.View
import androidx.core.content.pm.PackageInfoCompat
import config.AppConfig
import net.fenvaro.android.xmlparser.update.UpdateAsyncTask
import net.fenvaro.android.xmlparser.update.UpdateResult
import net.fenvaro.android.xmlparser.utils.StoreUtils
import net.fenvaro.android.xmlparser.widget.view.GiftSwitchView
import net.fenvaro.promotionsdk.R
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * The promotion SDK: loads the tool app list (XML) from the promotion server, feeds it to the gift
 * switch views and offers the promoted apps once in a dialog on the main screen. The server is the
 * default preference "promotion_server".
 */
object PromotionHelper {
    const val PREF_SERVER = "promotion_server"
    const val DEFAULT_SERVER = "https://promotion.example"
    private const val TOOL_APP_LIST = "/ToolAppList.xml"
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Null until a load succeeds or setAppList runs; an empty list means there are no promoted
     * apps.
     */
    private var appList: ArrayList<AppInfo>? = null
    /**
     * Keyed by activity, so an entry holds its screen until detach or release removes it.
     */
    private val giftSwitchViews = mutableMapOf<Activity, GiftSwitchView>()
    private var attached: Activity? = null
    private var dialogShown = false
    private var updateListener: UpdateAsyncTask.OnUpdateListener? = null

    /**
     * A stored null also falls back to the default, and the result is prefixed to paths such as
     * /ToolAppList.xml.
     */
    fun serverUrl(context: Context): String =
        PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_SERVER, DEFAULT_SERVER) ?: DEFAULT_SERVER

    /** Loads the list in the background and keeps it; a failed load keeps the last list. */
    fun loadAppList(context: Context, path: String) {
        val url = serverUrl(context) + path
        Thread {
            val list = fetchAppList(url)
            // A failed fetch is dropped here, so the views keep the last list. An empty but valid
            // list replaces it and hides them.
            mainHandler.post { if (list != null) setAppList(list) }
        }.start()
    }

    /** Hands the listener the list: the kept one, else a fresh load (null when it fails). */
    fun loadAppInfo(activity: Activity, listener: AppInfoListener) {
        appList?.let {
            // A kept list is also delivered through a post, so the listener always runs later on
            // the main thread.
            mainHandler.post { listener.onAppListLoaded(it) }
            return
        }
        val url = serverUrl(activity) + TOOL_APP_LIST
        Thread {
            val list = fetchAppList(url)
            // This list goes only to the listener, and appList is left as it was.
            mainHandler.post { listener.onAppListLoaded(list) }
        }.start()
    }

    fun getAppList(): ArrayList<AppInfo>? = appList

    fun setAppList(list: ArrayList<AppInfo>?) {
        appList = list
        giftSwitchViews.values.forEach { it.setAppList(list.orEmpty()) }
    }

    fun attach(activity: Activity) {
        attached = activity
    }

    fun detach(activity: Activity) {
        // Only the screen attached last is cleared, so an older screen that detaches late does not
        // undo a newer attach.
        if (attached === activity) attached = null
        giftSwitchViews.remove(activity)?.release()
    }

    /** Re-applies the gift list and checks the app's update list (kept while its Last-Modified holds). */
    fun refresh(activity: Activity) {
        giftSwitchViews[activity]?.setAppList(appList.orEmpty())
        // If the application is not an AppConfig, there is no tag and no update check.
        val tag = (activity.application as? AppConfig)?.getAppTag() ?: return
        // The task holds its listener weakly: this keeps it until the answer comes.
        updateListener = UpdateAsyncTask.OnUpdateListener { offerUpdate(activity, it) }
        UpdateAsyncTask(activity, updateListener).execute(tag)
    }

    /** A newer versionCode than the app's is offered on its store page; otherwise nothing shows. */
    private fun offerUpdate(activity: Activity, update: UpdateResult?) {
        updateListener = null
        val newest = update?.versionCode ?: return
        val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
        // With version 10 installed and newest 12, the dialog shows. With newest 10 or 9, a
        // finishing activity, or no result, nothing shows.
        if (activity.isFinishing || newest <= PackageInfoCompat.getLongVersionCode(info)) return
        AlertDialog.Builder(activity).setTitle(activity.getString(R.string.update_available, update.versionName))
            .setMessage(update.description)
            .setPositiveButton(android.R.string.ok) { _, _ -> StoreUtils.openStorePage(activity, activity.packageName) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** No promotion screen is started for a result. */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int) {
    }

    fun setGiftSwitchView(activity: Activity, view: GiftSwitchView) {
        giftSwitchViews[activity] = view
        // The list is applied at once, so a view registered after the list loaded still shows it.
        view.setAppList(appList.orEmpty())
    }

    /** No gift while there is no promoted app. */
    fun isGiftHidden(): Boolean = appList.isNullOrEmpty()

    /** The toolbar's gift item shows the gift switch view of that screen. */
    fun setupGiftMenu(activity: Activity, menuItem: MenuItem, view: GiftSwitchView?) {
        view ?: return
        // The view's parent, when it has one, becomes the action view, so the whole container goes
        // into the toolbar.
        menuItem.actionView = (view.parent as? View) ?: view
        setGiftSwitchView(activity, view)
    }

    fun isAdsRemoved(context: Context): Boolean = AppUtils.isAdsRemoved(context)

    fun isDialogEnabled(): Boolean = !dialogShown && !appList.isNullOrEmpty()

    /** Offers the promoted apps once; a choice opens its store page. */
    fun showDialog(activity: Activity) {
        val list = appList ?: return
        // The flag is set before showing, so a dismissed or cancelled dialog still counts as
        // shown; only release resets it.
        dialogShown = true
        AlertDialog.Builder(activity)
            .setItems(list.map { it.name }.toTypedArray()) { _, which -> openStorePage(activity, list[which].packageName) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    fun openStorePage(context: Context, packageName: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // When no app handles market links, nothing opens and no web fallback is tried.
        // FLAG_ACTIVITY_NEW_TASK lets any context start it.
        if (intent.resolveActivity(context.packageManager) != null) context.startActivity(intent)
    }

    /**
     * Resets all state, so the next list load and dialog start from scratch.
     */
    fun release(application: Application) {
        giftSwitchViews.values.forEach { it.release() }
        giftSwitchViews.clear()
        attached = null
        appList = null
        dialogShown = false
    }

    private fun fetchAppList(url: String): ArrayList<AppInfo>? {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            // Connect and read each time out after 5000 ms. A non-200 status, an IOException or
            // bad XML all give null, and finally always disconnects.
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            if (connection.responseCode != HttpURLConnection.HTTP_OK) null
            else connection.inputStream.use { parseAppList(it) }
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
            null
        } finally {
            connection?.disconnect()
        }
    }

    /** <apps><app package="..." name="..." description="..." icon="url"/></apps> */
    fun parseAppList(input: InputStream): ArrayList<AppInfo> {
        val list = ArrayList<AppInfo>()
        val parser = Xml.newPullParser()
        parser.setInput(input, "UTF-8")
        // Walks every event, so app tags count at any depth. An app without package is skipped,
        // and other missing attributes become empty: <app package="a.b" name="B"/> gives
        // AppInfo(a.b, B, "", "").
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG && parser.name == "app") {
                val packageName = parser.getAttributeValue(null, "package") ?: continue
                list.add(AppInfo(packageName, parser.getAttributeValue(null, "name").orEmpty(), parser.getAttributeValue(null, "description").orEmpty(),
                    parser.getAttributeValue(null, "icon").orEmpty()))
            }
        }
        return list
    }
}
