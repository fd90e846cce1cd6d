/*
 * Sets up the device the home-screen tests run against. PromptingMediaStore is registered under
 * the MediaStore authority, so the app's content resolver calls on MediaStore uris land in it and
 * pass through to a FakeMediaStore. There are two differences: update and delete on a uri in
 * guarded throw RecoverableSecurityException, and every call records the uris of the delete
 * request in prompted. HomeDevice.setUp must run before a test builds MainActivity. After that,
 * add seeds rows and row waits for a home tab to show one of them.
 */
package com.fenvaro.screen.ui.activity

import android.Manifest
import device.waitFor
import android.app.Application
import android.app.PendingIntent
import android.app.RecoverableSecurityException
import android.app.RemoteAction
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.player.PlayerSettings
import app.util2.SettingsManager
import com.fenvaro.screen.ui.R
import device.FakeMediaStore
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The device as the home screen meets it: FakeMediaStore's rows behind the system's delete prompt
 * (MediaStore.createDeleteRequest), and rows of other apps that refuse a change until the user allows it.
 */
class PromptingMediaStore : ContentProvider() {
    /**
     * Every row lives here. This provider only adds the refusal and the record of prompts on top.
     */
    private val rows = FakeMediaStore()

    override fun onCreate(): Boolean {
        // The wrapped provider is built here with a plain constructor, so it gets this provider's
        // context only through this call.
        rows.attachInfo(context, null)
        return true
    }

    /**
     * Throws only for a uri in guarded, so an empty set, as setUp leaves it, lets every change
     * through. The exception's Allow action holds a PendingIntent that only starts an Intent with
     * the action "allow".
     */
    private fun guard(uri: Uri) {
        if (uri in guarded) throw RecoverableSecurityException(SecurityException("owned by another app"), "Allow?",
            RemoteAction(Icon.createWithResource(context, android.R.drawable.ic_delete), "Allow", "Allow",
                PendingIntent.getActivity(context, 1, Intent("allow"), PendingIntent.FLAG_IMMUTABLE)))
    }

    /**
     * Inserts, queries and file opens are never guarded, so tests can seed and read rows freely.
     */
    override fun insert(uri: Uri, values: ContentValues?) = rows.insert(uri, values)
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        rows.query(uri, projection, selection, args, sort)
    /**
     * The guard runs before the wrapped update, so a refused uri is left unchanged.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        guard(uri)
        return rows.update(uri, values, selection, args)
    }
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        guard(uri)
        return rows.delete(uri, selection, args)
    }
    override fun getType(uri: Uri): String? = null
    override fun openFile(uri: Uri, mode: String) = rows.openFile(uri, mode)

    /** The delete request: the system screen that asks the user about these rows. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle =
        rows.call(method, arg, extras).also { prompted = rows.request!! }

    companion object {
        /**
         * Shared by every instance and every test in the process. HomeDevice.setUp empties it, and
         * it is matched against the exact uri given to update or delete.
         */
        val guarded = mutableSetOf<Uri>()
        /**
         * Replaced, not added to, on each call, so it holds only the latest request's uris. It is
         * not reset between tests.
         */
        var prompted = listOf<Uri>()

        /** The user confirms the delete prompt: the system deletes the rows, then answers RESULT_OK. */
        fun confirmDelete(app: Application) = prompted.forEach { app.contentResolver.delete(it, null, null) }
    }
}

object HomeDevice {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Reading media and posting notifications are granted up front, so home can load both tabs
     * without asking.
     */
    fun setUp() {
        PromptingMediaStore.guarded.clear()
        Robolectric.setupContentProvider(PromptingMediaStore::class.java, MediaStore.AUTHORITY)
        SettingsManager.init(app)
        PlayerSettings.loadSettings(app)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Returns the new row's uri, which tests compare with what home shares, prompts for or
     * deletes. Size 100 and duration 3000 are the same for every row, so only the collection, name
     * and modified time tell rows apart. For example, passing 1_700_000_100L makes a row 100 later
     * than the default.
     */
    fun add(video: Boolean, name: String, modified: Long = 1_700_000_000L): Uri = app.contentResolver.insert(
        if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.RELATIVE_PATH, if (video) "Movies/Nuts Recorder/" else "DCIM/Nuts Recorder/")
            put(MediaStore.MediaColumns.DATE_MODIFIED, modified)
            put(MediaStore.MediaColumns.SIZE, 100)
            put(MediaStore.Video.Media.DURATION, 3000)
        })!!


    /** The row at position of a home tab ("f0" recordings, "f1" screenshots), laid out as on a screen. */
    fun row(home: MainActivity, tab: String, position: Int): View {
        // Looked up again on every call, because the fragment or its view may not exist yet on the
        // first tries.
        val list = { home.supportFragmentManager.findFragmentByTag(tab)?.view?.findViewById<RecyclerView>(R.id.recyclerView) }
        // For position 0 the adapter must hold at least two items: the row and the footer.
        waitFor {
            // A RecyclerView only creates view holders for children it has laid out. The list is
            // therefore measured and laid out at exactly 1080 by 1920 on every poll, so that
            // findViewHolderForAdapterPosition can find the row.
            list()?.let { it.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)); it.layout(0, 0, 1080, 1920) }
            // Loaded: the row is there besides the list's footer.
            (list()?.adapter?.itemCount ?: 0) > position + 1 && list()?.findViewHolderForAdapterPosition(position) != null
        }
        // Once waitFor returns, the last poll found both the list and the holder, and the non-null
        // assertions rely on that.
        return list()!!.findViewHolderForAdapterPosition(position)!!.itemView
    }
}
