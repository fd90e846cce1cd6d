/*
 * Drives MainActivity end to end under Robolectric with shadowed media projection classes, on top
 * of the provider and permissions that HomeDevice.setUp installs before each test. Each test
 * builds its own home, clicks real views, and follows the result through started activities,
 * dialogs, shadowed settings, the WindowManager and the content provider. waitFor polls wherever
 * home answers asynchronously. The recording test hands results back to home and its helper
 * activities in the order the system would, and the list tests reach rows through HomeDevice.row,
 * so they only touch loaded, laid-out rows.
 */
package com.fenvaro.screen.ui.activity

import android.Manifest
import device.startRecorderService
import android.app.Activity
import android.content.Intent
import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.widget.EditText
import android.widget.PopupMenu
import com.fenvaro.screen.ui.dialog.RenameDialog
import org.robolectric.shadows.ShadowPopupMenu
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.fenvaro.screen.ui.manager.FloatShotBallWindowManager
import com.fenvaro.screen.ui.view.HandPaintBallManager
import com.fenvaro.screen.ui.view.RecordFloatDragView
import com.fenvaro.screen.ui.view.RecordFloatDragViewShot
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import app.util2.SettingsManager
import app.player.PlayerSettings
import com.fenvaro.screen.library.recorder.RecorderManager
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.activity.HomeDevice.app
import device.waitFor
import com.fenvaro.screen.ui.fragment.RecordVideoFragment
import device.ShadowProjection
import device.ShadowProjectionManager
import device.installEncoders
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The home screen's own jobs: the record button's whole flow, the tool toggles, multi-select, the row menu. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowProjectionManager::class, ShadowProjection::class])
class HomeJobsTest {
    @Before
    fun setUp() = HomeDevice.setUp()

    /**
     * True only for VISIBLE: a view that is INVISIBLE or GONE counts as hidden.
     */
    private fun visible(home: Activity, id: Int) = home.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun recordButtonLeadsThroughGuideAndConsentToCountdownControlsAndTheSavedRecording() {
        installEncoders()
        // A fresh process: no capture consent kept from an earlier recording.
        org.robolectric.util.ReflectionHelpers.setField(RecorderManager, "projectionIntent", null)
        startRecorderService()
        // setup() takes home through create, start and resume, so its views are ready for clicks.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // No overlay permission: the guide opens first (104); its allow button opens the overlay settings (1).
        home.findViewById<View>(R.id.ivRecord).performClick()
        // Taking the next activity started for a result also removes it from the shadow's queue.
        val guideRequest = shadowOf(home).nextStartedActivityForResult
        assertEquals(104, guideRequest.requestCode)
        val guide = Robolectric.buildActivity(RequestFloatingWindowPermissionActivity::class.java, guideRequest.intent).setup().get()
        // Ticking this box is what lets the second record click skip the guide.
        guide.findViewById<View>(R.id.cbNoMore).performClick()
        guide.findViewById<View>(R.id.tvAllow).performClick()
        val settings = shadowOf(guide).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION to 1, settings.intent.action to settings.requestCode)
        // Even a cancelled answer from the overlay settings finishes the guide.
        shadowOf(guide).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertTrue(guide.isFinishing)

        // Back on home with the microphone on but not granted: the record-permission dialog asks for it.
        SettingsManager.setAudioRecordMode(1)
        // Answered with the same intent that home started for request code 104.
        shadowOf(home).receiveResult(guideRequest.intent, Activity.RESULT_CANCELED, null)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.tv_authorization).performClick()
        // Exactly one permission is requested: the microphone alone.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(home).lastRequestedPermission.requestedPermissions.single())

        // Granted, and the guide is not to be shown again: the record button hands on to the recording core,
        // which asks for screen capture (102).
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Drops activities started earlier, so the next one read is what the second click starts.
        shadowOf(app).clearNextStartedActivities()
        home.findViewById<View>(R.id.ivRecord).performClick()
        // Runs the work the click posted to the main looper before the started activity is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val consentHost = shadowOf(app).nextStartedActivity
        assertEquals(RequestScreenScreenPermissionActivity::class.java.name, consentHost.component!!.className)
        val host = Robolectric.buildActivity(RequestScreenScreenPermissionActivity::class.java, consentHost).setup().get()
        // The host starts the capture consent asynchronously, so the test polls until the request
        // appears.
        waitFor { shadowOf(host).peekNextStartedActivityForResult() != null }
        val consent = shadowOf(host).nextStartedActivityForResult
        assertEquals(102, consent.requestCode)
        // RESULT_OK with an empty Intent plays the user accepting screen capture.
        shadowOf(host).receiveResult(consent.intent, Activity.RESULT_OK, Intent())

        // The countdown runs on home (no overlay window), then the recording starts and home shows pause and stop.
        waitFor { visible(home, R.id.tv_count_down) }
        // The countdown is caught at its first value, right after it becomes visible.
        assertEquals("3", home.findViewById<TextView>(R.id.tv_count_down).text.toString())
        waitFor { RecorderManager.isRecording }
        waitFor { visible(home, R.id.ivRecordPause) }
        assertTrue(!visible(home, R.id.tv_count_down) && !visible(home, R.id.ivRecordStart))
        var elapsed = 0L
        // The state callback's third value is read as elapsed milliseconds. The wait lasts until
        // it reaches 1000, so the duration label has time to move past 00:00.
        waitFor { RecorderManager.getRecordState { _, _, t -> elapsed = t }; elapsed >= 1000 }
        waitFor { home.findViewById<TextView>(R.id.tvDuration).text.toString() != "00:00" } // the label follows the time

        home.findViewById<View>(R.id.ivRecordPause).performClick()
        waitFor { visible(home, R.id.ivRecordStart) }
        assertTrue(RecorderManager.isPaused && !visible(home, R.id.ivRecordPause))
        // After the pause, the label must match the last elapsed value read. For example, elapsed
        // 1250 gives 1250 / 1000 = 1, and formatElapsedTime(1) is "00:01".
        assertEquals(android.text.format.DateUtils.formatElapsedTime(elapsed / 1000),
            home.findViewById<TextView>(R.id.tvDuration).text.toString())

        home.findViewById<View>(R.id.ivRecordStart).performClick()
        waitFor { visible(home, R.id.ivRecordPause) }
        // Read while the recording is still live, so the test knows which uri must reach the top
        // of the list after stop.
        val recording = RecorderManager.currentVideo!!.videoUri
        home.findViewById<View>(R.id.ivRecordStop).performClick()
        // The saved recording goes to the top of the recordings tab, and the controls close.
        val videos = { (home.supportFragmentManager.findFragmentByTag("f0") as RecordVideoFragment).videoListAdapter.data }
        // The list fills asynchronously after stop, and only its first item is compared.
        waitFor { videos().firstOrNull()?.videoUri == recording }
        assertTrue(videos().first().isNew && !visible(home, R.id.rlBottomLayout))
    }

    @Test
    fun toolTogglesShowTheBallsStoreTheSwitchesAndLightTheIcons() {
        startRecorderService()
        // Overlays are allowed before home is built, so the tool clicks can add their windows.
        ShadowSettings.setCanDrawOverlays(true)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Screenshot ball, paint ball and record ball: each click shows its window, stores the switch and lights its icon.
        val icon = { id: Int -> shadowOf(home.findViewById<ImageView>(id).drawable).createdFromResId }
        // Each entry pairs a tool's view with its lit icon and the getter for its stored switch.
        val balls = listOf(
            Triple(R.id.iv_shot2, R.mipmap.home_tool2_picture_on, { SettingsManager.getShotBallEnabled() }),
            Triple(R.id.iv_paint2, R.mipmap.home_tool2_painted_on, { SettingsManager.getHandPaintEnabled() }),
            Triple(R.id.iv_floating2, R.mipmap.home_tool2_record_on, { SettingsManager.isFloatWindowEnabled() }))
        // The first pass switches every tool on in turn, and checks each stored switch once its
        // icon shows on.
        for ((id, on, stored) in balls) {
            home.findViewById<View>(id).performClick()
            waitFor { icon(id) == on }
            assertTrue(stored())
        }
        // Checked only after all three tools are on, so turning one on must not have closed
        // another's window.
        assertTrue(FloatShotBallWindowManager.getScreenshotState().value == true && HandPaintBallManager.isShowing())
        // The second pass clicks the same views in the same order, and every icon and stored
        // switch must go back off.
        for ((id, on, stored) in balls) {
            home.findViewById<View>(id).performClick()
            waitFor { icon(id) != on }
            assertTrue(!stored())
        }
    }

    @Test
    fun ballsSwitchedOffStayOffWhenHomeStartsAgain() {
        startRecorderService()
        PlayerSettings.setMainGuide(false) // the first-run guide was dismissed
        SettingsManager.setShotBallEnabled(false) // screenshot ball off
        // Built while overlays are not yet allowed, so starting home cannot show any ball.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(!SettingsManager.getShotBallEnabled()) // home started without the overlay: it stays off
        SettingsManager.setFloatWindowEnabled(false) // record ball switched off (home's toggle, the settings row)
        // Overlays are allowed only now, so the restart is the first time home could show the
        // balls.
        ShadowSettings.setCanDrawOverlays(true)
        // The full trip through pause, stop and restart runs home's start and resume callbacks
        // again.
        home.pause().stop().restart().start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        // Neither kind of record ball window may be attached to the WindowManager after the
        // restart.
        assertTrue(org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowWindowManagerImpl>(
            app.getSystemService(android.view.WindowManager::class.java)).views.none { it is RecordFloatDragView || it is RecordFloatDragViewShot })
    }

    @Test
    fun selectAllSharesAndDeletesThroughTheSystemPromptOnBothTabs() {
        // Each entry holds the tab index, the two rows seeded for that tab, and the request code
        // home must use for that tab's delete prompt. The rows are seeded before home is built, so
        // the first load already finds them, and each tab's second row is modified 100 later than
        // its first.
        val tabs = listOf(
            Triple(0, listOf(HomeDevice.add(true, "a.mp4"), HomeDevice.add(true, "b.mp4", 1_700_000_100L)), 1003),
            Triple(1, listOf(HomeDevice.add(false, "a.jpg"), HomeDevice.add(false, "b.jpg", 1_700_000_100L)), 1005))
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The selection bar's title counts the selected rows.
        val title = { home.findViewById<TextView>(R.id.tvSelectTitle).text.toString() }
        for ((tab, uris, deleteCode) in tabs) {
            // Tab 0 is shown first, and tab 1 is reached through the bottom navigation.
            if (tab == 1) home.findViewById<View>(R.id.nav_layout_pic).performClick()
            // A long press selects the row (on the screenshots tab the first row under its date header).
            val selectAll = {
                HomeDevice.row(home, "f$tab", tab).performLongClick()
                assertEquals("Selected(1)", title())
                home.findViewById<View>(R.id.ivSelectAll).performClick()
                assertEquals("Selected(2)", title())
            }
            // Runs once for share and once more for delete, each time going from a single long
            // press to both rows selected.
            selectAll()
            home.findViewById<View>(R.id.ivShare).performClick()
            // The chooser wraps the actual send intent under EXTRA_INTENT.
            val chooser = shadowOf(home).nextStartedActivity
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_CHOOSER to Intent.ACTION_SEND_MULTIPLE, chooser.action to send.action)
            // Compared as sets, so the order of the shared uris does not matter.
            assertEquals(uris.toSet(), send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.toSet())

            selectAll()
            home.findViewById<View>(R.id.ivDelete).performClick()
            // Delete goes through the system prompt: home sends an IntentSender, and the
            // provider's call has captured the uris the prompt is about.
            assertEquals(deleteCode, shadowOf(home).lastIntentSenderRequest.requestCode)
            assertEquals(uris.toSet(), PromptingMediaStore.prompted.toSet())
            // The confirmation follows the system's order: the rows are deleted first, then
            // RESULT_OK arrives with the same request code, so home reloads an already empty
            // store.
            PromptingMediaStore.confirmDelete(app)
            shadowOf(home).callOnActivityResult(deleteCode, Activity.RESULT_OK, null)
            val fragment = home.supportFragmentManager.findFragmentByTag("f$tab")!!
            // The empty view is looked up in the tab's own fragment, and it appears once the
            // reload finds no rows.
            waitFor { fragment.requireView().findViewById<View>(R.id.vsEmptyView).visibility == View.VISIBLE }
            // The toast text is compared with the string resource, not a literal.
            assertEquals(home.getString(R.string.df), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun rowMenuOfARecordingSharesRenamesEditsAndDeletes() {
        val uri = HomeDevice.add(true, "clip.mp4")
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Each use opens the row's overflow menu again and invokes the popup's listener directly
        // with the chosen item. It then idles the main looper so work posted by the handler runs.
        val menu = { item: Int ->
            HomeDevice.row(home, "f0", 0).findViewById<View>(R.id.ivMore).performClick()
            val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
            shadowOf(Looper.getMainLooper()).idle()
        }
        menu(R.id.share)
        // Share uses a chooser around ACTION_SEND that carries the one recording's uri.
        val share = shadowOf(home).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to uri, share.action to share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        menu(R.id.rename)
        val rename = ShadowDialog.getLatestDialog() as RenameDialog
        // The dialog opens with the name shown without its extension.
        assertEquals("clip", rename.findViewById<EditText>(R.id.et_input).text.toString())
        rename.findViewById<EditText>(R.id.et_input).setText("holiday")
        rename.findViewById<View>(R.id.tv_ok).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The rename is checked in the provider itself, not only on screen.
        app.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("holiday", it.getString(0))
        }
        // An empty name renames nothing.
        menu(R.id.rename)
        (ShadowDialog.getLatestDialog() as RenameDialog).run { findViewById<EditText>(R.id.et_input).setText(" "); findViewById<View>(R.id.tv_ok).performClick() }
        // Read from the laid-out row, so the check covers what the list shows after the blank
        // attempt.
        assertEquals("holiday", HomeDevice.row(home, "f0", 0).findViewById<TextView>(R.id.tvVideoTitle).text.toString())

        // Edit hands the recording's content uri to the editor apps.
        menu(R.id.edit)
        val edit = shadowOf(home).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The chooser's inner intent carries the uri as its data, not as a stream extra.
        assertEquals(Intent.ACTION_VIEW to uri, edit.action to edit.data)

        menu(R.id.delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the delete started by the dialog's confirm button finish before the provider
        // is queried.
        shadowOf(Looper.getMainLooper()).idle()
        // A query on the deleted uri must return a cursor with no rows.
        assertEquals(0, app.contentResolver.query(uri, null, null, null, null)!!.use { it.count })
        // The list drops the row asynchronously, so it is polled until empty.
        waitFor { (home.supportFragmentManager.findFragmentByTag("f0") as RecordVideoFragment).videoListAdapter.data.isEmpty() }
    }
}
