/*
 * Checks that each media screen opens on the right content: VideoPlayActivity hosting a
 * VideoPlayFragment for a recording, ImagePlayActivity hosting an ImagePlayFragment for a
 * screenshot, and ShowSaveRecordDialogActivity showing a SavedVideoDialog. Each test inserts a row
 * into FakeMediaStore, reads it back through RecordVideoLoader, launches the screen with its
 * launch helper and checks the queued intent's target. It then builds the activity from that same
 * intent, so the fragment's arguments can be compared with the inserted row.
 */
package com.fenvaro.screen.ui.activity

import android.app.Application
import android.content.ContentValues
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.widget.TextView
import app.util2.SettingsManager
import com.fenvaro.screen.library.loader.RecordVideoLoader
import com.fenvaro.screen.library.mode.ImageInfo
import com.fenvaro.screen.library.mode.VideoInfo
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.dialog.SavedVideoDialog
import com.fenvaro.screen.ui.fragment.ImagePlayFragment
import com.fenvaro.screen.ui.fragment.VideoPlayFragment
import device.FakeMediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The media screens: playing a recording, viewing a screenshot, the after-recording dialog. */
@RunWith(RobolectricTestRunner::class)
class MediaScreensTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        SettingsManager.init(app)
    }

    /**
     * Fills MIME type, data path, size, width and height beside the name, folder, time and
     * duration, so a row read back by RecordVideoLoader has all of them; the !! fails the test if
     * the store returns no Uri.
     */
    private fun add(video: Boolean, name: String): Uri = app.contentResolver.insert(
        if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, if (video) "video/mp4" else "image/jpeg")
            put(MediaStore.MediaColumns.RELATIVE_PATH, if (video) "Movies/Nuts Recorder/" else "DCIM/Nuts Recorder/")
            put(MediaStore.MediaColumns.DATA, "/sdcard/$name")
            put(MediaStore.MediaColumns.DATE_MODIFIED, 1_700_000_000L)
            put(MediaStore.MediaColumns.SIZE, 100)
            put(MediaStore.Video.Media.DURATION, 3000)
            put(MediaStore.MediaColumns.WIDTH, 720)
            put(MediaStore.MediaColumns.HEIGHT, 1280)
        })!!

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun recordingOpensInVideoPlayFragment() {
        add(true, "clip.mp4")
        // single() throws unless the loader returns exactly the one inserted recording.
        val info: VideoInfo = RecordVideoLoader.getVideoList(app).single()
        // As the recordings list opens it: VideoPlayActivity.launch from an activity
        val host = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup().get()
        // Launched from an activity, so the intent is queued on that host rather than on the
        // application.
        VideoPlayActivity.launch(host, info)
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(VideoPlayActivity::class.java.name, intent.component!!.className)
        val player = Robolectric.buildActivity(VideoPlayActivity::class.java, intent).setup().get()
        idle()
        // The fragment is looked up by the tag VideoPlayFragment.getTag() returns, and its
        // "videoInfo" argument must carry the same Uri as the loaded row.
        val fragment = player.supportFragmentManager.findFragmentByTag(VideoPlayFragment.getTag())
        assertTrue(fragment is VideoPlayFragment)
        assertEquals(info.uri, fragment!!.requireArguments().getParcelable<VideoInfo>("videoInfo")?.uri)
        // The player must stay open after the fragment is attached.
        assertTrue(!player.isFinishing)
    }

    @Test
    fun screenshotOpensInImagePlayFragment() {
        val uri = add(false, "shot.jpg")
        val info: ImageInfo = RecordVideoLoader.getImageList(app).single()
        // Launched from the application context with the screenshot as the only item of the list;
        // the viewer's page for position 0 is found under the tag "f0".
        ImagePlayActivity.launch(app, info, listOf(info))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(ImagePlayActivity::class.java.name, intent.component!!.className)
        val viewer = Robolectric.buildActivity(ImagePlayActivity::class.java, intent).setup().get()
        idle()
        val fragment = viewer.supportFragmentManager.findFragmentByTag("f0")
        assertTrue(fragment is ImagePlayFragment)
        assertEquals(uri, fragment!!.requireArguments().getParcelable<ImageInfo>("imageInfo")?.imageUri)
        assertTrue(fragment.requireView().findViewById<android.view.View>(R.id.simpleImageView) != null)
        // The title shows the display name of the open screenshot.
        assertEquals("shot.jpg", viewer.findViewById<TextView>(R.id.tvTitle).text.toString())
    }

    @Test
    fun savedRecordingShowsSavedVideoDialog() {
        val uri = add(true, "clip.mp4")
        // 7, the Uri, the resolution text with its multiplication sign and the 3000 ms duration
        // are the launch arguments; only the dialog's appearance is checked here.
        ShowSaveRecordDialogActivity.launch(7, app, uri, "720\u00d71280", 3000L)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(ShowSaveRecordDialogActivity::class.java.name, intent.component!!.className)
        Robolectric.buildActivity(ShowSaveRecordDialogActivity::class.java, intent).setup()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is SavedVideoDialog)
        assertTrue(dialog.isShowing)
    }
}
