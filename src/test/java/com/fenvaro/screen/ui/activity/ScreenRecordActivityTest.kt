/*
 * Runs ScreenRecordActivity and ShowSaveDialogActivity against the live recorder: setUp installs
 * encoders, FakeMediaStore and the settings, grants media, notification and audio permissions,
 * inserts clip.mp4 and starts the recorder service, with the projection classes shadowed. Every
 * activity is built through open, which records its controller in opened, so closeScreens can
 * destroy the ones still alive and release the projection held by RecorderManager. Home counts as
 * ready once the RecordVideoFragment's adapter has loaded the inserted clip.
 */
package com.fenvaro.screen.ui.activity

import android.Manifest
import device.waitFor
import device.startRecorderService
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.player.PlayerSettings
import app.util2.SettingsManager
import com.fenvaro.screen.library.mode.VideoInfo
import com.fenvaro.screen.library.recorder.RecorderManager
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.dialog.SavedVideoDialog
import com.fenvaro.screen.ui.fragment.RecordVideoFragment
import device.FakeMediaStore
import device.ShadowProjection
import device.ShadowProjectionManager
import device.installEncoders
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/** The other version's home (ScreenRecordActivity) and save dialog (ShowSaveDialogActivity) on the live recorder. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowProjectionManager::class, ShadowProjection::class])
class ScreenRecordActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var clip: Uri
    /**
     * Controllers of every activity opened in a test, kept so closeScreens can tear them down.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    @Before
    fun setUp() {
        installEncoders()
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        SettingsManager.init(app)
        PlayerSettings.loadSettings(app)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)
        clip = app.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "clip.mp4")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/Nuts Recorder/")
            put(MediaStore.MediaColumns.DATE_MODIFIED, 1_700_000_000L)
            put(MediaStore.Video.Media.DURATION, 3000)
        })!!
        startRecorderService()
    }

    @After
    fun closeScreens() {
        // Skips activities already destroyed, so no controller is driven through destroy twice.
        opened.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        RecorderManager.releaseProjection()
    }

    private fun <A : Activity> open(type: Class<A>, intent: Intent): A =
        Robolectric.buildActivity(type, intent).setup().also { opened += it }.get()

    private fun openHome(): ScreenRecordActivity {
        val home = open(ScreenRecordActivity::class.java, Intent(app, ScreenRecordActivity::class.java))
        // waitFor polls, with 30 as its limit, until the fragment's adapter holds the clip
        // inserted in setUp.
        waitFor(30) { videos(home)?.isNotEmpty() == true }
        return home
    }

    /**
     * Looked up by RecordVideoFragment.TAG; null until the fragment and its adapter exist.
     */
    private fun videos(home: ScreenRecordActivity) =
        (home.supportFragmentManager.findFragmentByTag(RecordVideoFragment.TAG) as? RecordVideoFragment)?.videoListAdapter?.data

    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    @Test
    fun homeRecordsPausesAndStopsThroughTheLiveController() {
        ShadowSettings.setCanDrawOverlays(true)
        val home = openHome()
        assertEquals(listOf("clip.mp4"), videos(home)!!.map { it.name })

        // Record: the service answers the broadcast with the capture consent screen, unless the
        // process still holds a consent (Robolectric keeps it between tests); the device grants it.
        click(home, R.id.ivRecord)
        // Drains the looper so the service's answer to the record click, if any, is queued before
        // nextStartedActivity is read.
        shadowOf(Looper.getMainLooper()).idle()
        val consentIntent = shadowOf(app).nextStartedActivity
        // The consent activity is opened only when the record click queued it; RESULT_OK with an
        // empty Intent answers its system capture request.
        if (consentIntent?.component?.className == RequestScreenScreenPermissionActivity::class.java.name) {
            val consent = open(RequestScreenScreenPermissionActivity::class.java, consentIntent)
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(consent).receiveResult(shadowOf(consent).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        }
        // After the 3-2-1 countdown the recorder tells the home, which shows its pause control.
        waitFor(30) { RecorderManager.isRecording && home.findViewById<View>(R.id.ivRecordPause).visibility == View.VISIBLE }

        click(home, R.id.ivRecordPause)
        // Pausing swaps the pause control for ivRecordStart while RecorderManager reports paused.
        waitFor(30) { RecorderManager.isPaused && home.findViewById<View>(R.id.ivRecordStart).visibility == View.VISIBLE }

        // Stop: the saved recording goes to the top of the list, marked new.
        click(home, R.id.ivRecordStop)
        // Two entries: the saved recording joins clip.mp4.
        waitFor(30) { videos(home)!!.size == 2 }
        assertTrue(videos(home)!![0].isNew)
        assertEquals(View.GONE, home.findViewById<View>(R.id.rlBottomLayout).visibility)
    }

    @Test
    fun homeAddsOneListAndSelectsByLongPress() {
        val home = openHome()
        assertEquals(1, home.supportFragmentManager.fragments.count { it is RecordVideoFragment })
        val list = home.findViewById<RecyclerView>(R.id.recyclerView)
        // Laid out at 1080×1920 by hand so position 0 has a view holder to press.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The select title shows a count of one; ivSelectClose then leaves selection mode.
        assertEquals(app.getString(R.string.fenvaro_select) + "(1)", home.findViewById<TextView>(R.id.tvSelectTitle).text.toString())
        click(home, R.id.ivSelectClose)
    }

    @Test
    fun settingsControlOpensTheSettingsScreen() {
        val home = openHome()
        click(home, R.id.ivSetting)
        assertEquals(SettingActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    private fun openSaveDialog(uri: Uri?): SavedVideoDialog? {
        // The extras use the keys "videoUri", "resolution" and "duration"; a null Uri exercises
        // the screen's handling of a missing video.
        val intent = Intent(app, ShowSaveDialogActivity::class.java).putExtra("videoUri", uri)
            .putExtra("resolution", "720\u00d71280").putExtra("duration", 3000L)
        open(ShowSaveDialogActivity::class.java, intent)
        shadowOf(Looper.getMainLooper()).idle()
        // as? gives null when no SavedVideoDialog was shown, as in the test with no video.
        return ShadowDialog.getLatestDialog() as? SavedVideoDialog
    }

    @Test
    fun saveDialogPlaysSharesAndDeletesTheSavedRecording() {
        val home = openHome()
        val dialog = openSaveDialog(clip)!!
        // The title is the display name without its .mp4 extension.
        assertEquals("clip", dialog.findViewById<TextView>(R.id.tvTitle).text.toString())

        dialog.findViewById<View>(R.id.ivPlayIcon).performClick()
        val play = shadowOf(app).nextStartedActivity
        assertEquals(VideoPlayActivity::class.java.name, play.component!!.className)
        // The play intent carries a VideoInfo whose uri is the saved clip.
        assertEquals(clip, play.getParcelableExtra<VideoInfo>("videoInfo")!!.uri)

        dialog.findViewById<View>(R.id.ivShare).performClick()
        // Share is wrapped in a chooser; the inner intent carries the clip as EXTRA_STREAM.
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(clip, share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        dialog.findViewById<View>(R.id.ivDelete).performClick()
        // This dialog deletes on the first tap with no confirming dialog: the row is gone at once
        // and the df toast follows.
        app.contentResolver.query(clip, null, null, null, null)!!.use { assertEquals(0, it.count) }
        assertEquals(app.getString(R.string.df), ShadowToast.getTextOfLatestToast())
        // The home under it drops the deleted recording from its list.
        waitFor(10) { videos(home)!!.isEmpty() }
    }

    @Test
    fun saveDialogWithoutAVideoClosesAtOnce() {
        openSaveDialog(null)
        assertEquals(app.getString(R.string.fenvaro_error), ShadowToast.getTextOfLatestToast())
    }
}
