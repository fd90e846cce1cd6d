/*
 * Presses the buttons of ImagePlayActivity, of the dialog shown by ShowSaveRecordDialogActivity
 * and of home's storage tip, checking each through the intents it starts, the dialogs it shows and
 * the rows left in the store. HomeDevice supplies the application, the per-test setup and the add
 * helper that inserts a row and returns its Uri. rows counts what a query on a Uri still returns,
 * so 0 means the item is gone.
 */
package com.fenvaro.screen.ui.activity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.player.ImageSelectionManager
import com.fenvaro.screen.library.loader.RecordVideoLoader
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.activity.HomeDevice.app
import device.waitFor
import device.startRecorderService
import app.util2.SettingsManager
import com.fenvaro.screen.ui.dialog.SavedVideoDialog
import com.fenvaro.screen.ui.dialog.VideoDetailDialog
import com.fenvaro.screen.ui.fragment.RecordVideoFragment
import com.fenvaro.ui.cast.ui.activity.search.SearchDeviceActivity
import manager.CastManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The media screens' buttons: the screenshot viewer's, the after-recording dialog's, and home's storage request. */
@RunWith(RobolectricTestRunner::class)
class MediaActionsTest {
    @Before
    fun setUp() = HomeDevice.setUp()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun rows(uri: Uri) = app.contentResolver.query(uri, null, null, null, null)!!.use { it.count }
    /**
     * Takes the newest AlertDialog, presses its positive button and drains the looper so the
     * delete it starts has run before the next assertion.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun screenshotViewerSharesShowsInfoSelectsCastsAndDeletesAfterThePrompt() {
        val uri = HomeDevice.add(false, "shot.jpg")
        val info = RecordVideoLoader.getImageList(app).single()
        ImagePlayActivity.launch(app, info, listOf(info), true)
        val viewer = Robolectric.buildActivity(ImagePlayActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        idle()
        val click = { id: Int -> viewer.findViewById<View>(id).performClick(); idle() }
        click(R.id.ivShare)
        // Share starts a chooser; the real share intent sits in its EXTRA_INTENT and carries the
        // file as EXTRA_STREAM.
        assertEquals(uri, shadowOf(viewer).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            .getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        click(R.id.ivInfo)
        val detail = ShadowDialog.getLatestDialog() as VideoDetailDialog
        // The detail dialog's path ends with the screenshot's folder and name.
        assertTrue(detail.findViewById<TextView>(R.id.tvPath).text.endsWith("DCIM/Nuts Recorder/shot.jpg"))
        detail.dismiss()
        click(R.id.ivCheck)
        // The check button adds the image to ImageSelectionManager, and the title switches to the
        // img_selected text with the count 1.
        assertEquals(1, ImageSelectionManager.getSelectedCount())
        assertEquals(viewer.getString(R.string.img_selected, 1), viewer.findViewById<TextView>(R.id.tvTitle).text.toString())
        CastManager.device = null
        click(R.id.detail_iv_cast)
        assertEquals(SearchDeviceActivity::class.java.name, shadowOf(viewer).nextStartedActivity.component!!.className)

        // Another app's screenshot: the store refuses, the prompt (1001) allows, and the delete goes on.
        PromptingMediaStore.guarded += uri
        // While the Uri is in guarded, the store turns the delete down and the viewer falls back
        // to a system prompt.
        click(R.id.ivDelete)
        confirm()
        assertEquals(1001, shadowOf(viewer).lastIntentSenderRequest.requestCode)
        // guarded is cleared before the prompt's result arrives, so the retried delete goes
        // through.
        PromptingMediaStore.guarded.clear()
        shadowOf(viewer).callOnActivityResult(1001, Activity.RESULT_OK, null)
        assertEquals(0, rows(uri))
        // Once the delete is done the viewer finishes with a result whose "refresh" extra is true.
        assertTrue(viewer.isFinishing && shadowOf(viewer).resultIntent.getBooleanExtra("refresh", false))
    }

    @Test
    fun savedRecordingDialogPlaysSharesAndDeletes() {
        val uri = HomeDevice.add(true, "clip.mp4")
        // Each call starts ShowSaveRecordDialogActivity with the clip's Uri, the resolution text
        // and a 3000 ms duration, builds it from the queued intent and returns the host with the
        // SavedVideoDialog it showed.
        val open = {
            ShowSaveRecordDialogActivity.launch(7, app, uri, "720\u00d71280", 3000L)
            Robolectric.buildActivity(ShowSaveRecordDialogActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
                .also { idle() } to ShadowDialog.getLatestDialog() as SavedVideoDialog
        }
        var (host, dialog) = open()
        dialog.findViewById<View>(R.id.ivPlayIcon).performClick()
        assertEquals(VideoPlayActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
        // A fresh host and dialog are opened before each button, so nextStartedActivity on the new
        // host holds only that button's intent.
        open().also { host = it.first; dialog = it.second }
        dialog.findViewById<View>(R.id.ivShare).performClick()
        assertEquals(uri, shadowOf(host).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            .getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        open().also { host = it.first; dialog = it.second }
        // Unlike the viewer, this delete needs only the AlertDialog's confirmation; afterwards the
        // row is gone and the host finishes.
        dialog.findViewById<View>(R.id.ivDelete).performClick()
        confirm()
        assertEquals(0, rows(uri))
        assertTrue(host.isFinishing)
    }

    @Test
    fun homeAsksForStorageThenListsTheRecordings() {
        HomeDevice.add(true, "clip.mp4")
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.vsStoragePermissionTip).visibility)
        home.findViewById<View>(R.id.tvRequestStoragePermissionOk).performClick()
        val request = shadowOf(home).lastRequestedPermission
        assertTrue(Manifest.permission.READ_MEDIA_IMAGES in request.requestedPermissions)
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // IntArray(size) is all zeros, and 0 is PERMISSION_GRANTED, so every asked permission
        // reads as granted.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        val videos = { (home.supportFragmentManager.findFragmentByTag("f0") as? RecordVideoFragment)?.videoListAdapter?.data }
        waitFor { videos()?.size == 1 }
        assertEquals(View.GONE, home.findViewById<View>(R.id.vsStoragePermissionTip).visibility)
    }

    @Test
    fun refusingTheVideosPromptAfterTheImagesStartsNoCapture() {
        startRecorderService()
        // Audio mode 1 is set so the last assertion shows that refusing storage leaves the mode
        // untouched.
        SettingsManager.setAudioRecordMode(1)
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<View>(R.id.tvRequestStoragePermissionOk).performClick()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // Only images is granted; IntArray(1) holds a single 0, a grant, for the first permission
        // asked.
        shadowOf(home).lastRequestedPermission.run { home.onRequestPermissionsResult(requestCode, requestedPermissions, IntArray(1)) }
        // Home then asks for READ_MEDIA_VIDEO in a request of its own; waitFor polls until that
        // request shows up.
        waitFor { Manifest.permission.READ_MEDIA_VIDEO in shadowOf(home).lastRequestedPermission.requestedPermissions }
        // -1 is PERMISSION_DENIED, so the video prompt is refused.
        shadowOf(home).lastRequestedPermission.run { home.onRequestPermissionsResult(requestCode, requestedPermissions, intArrayOf(-1)) }
        // Drains the looper so home has handled the refusal before the started activities are
        // read; generateSequence below stops at the first null.
        idle()
        // No capture consent: only the two permission prompts were started.
        assertTrue(generateSequence { shadowOf(home).nextStartedActivityForResult }.all { it.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS" })
        assertEquals(1, SettingsManager.getAudioRecordMode()) // the microphone stays on
    }
}
