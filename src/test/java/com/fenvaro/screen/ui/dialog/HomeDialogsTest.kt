/*
 * Exercises three media dialogs against one fixed `VideoInfo`. The saved-video dialog must show
 * title and duration and hand each button to its action. The detail dialog must show path,
 * resolution and size. The rename dialog must prefill the current name and hand on the trimmed
 * typed text. Each dialog is shown first and given its data afterwards, so binding into an already
 * showing dialog is what is checked.
 */
package com.fenvaro.screen.ui.dialog

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import com.fenvaro.screen.library.mode.VideoInfo
import com.fenvaro.screen.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The dialogs of the home and media screens: what they show and what they hand on. */
@RunWith(RobolectricTestRunner::class)
class HomeDialogsTest {
    /**
     * JUnit builds a new test instance per test, so each test gets its own host activity.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * 3 MB and 65 000 ms drive the checks below: 65 s formats as "01:05", and the size text starts
     * with "3".
     */
    private val video = VideoInfo(7, "clip_1.mp4", "video/mp4", 3 * 1024 * 1024, 65_000,
        Uri.parse("content://media/external/video/media/7"), "/sdcard/Movies/Nuts Recorder/clip_1.mp4",
        1_700_000_000L, "720\u00d71280")

    @Test
    fun savedVideoDialogShowsTheRecordingAndHandsOnItsButtons() {
        val clicked = mutableListOf<String>()
        val dialog = SavedVideoDialog(activity, 2)
        dialog.setActions({ clicked += "play" }, { clicked += "share" }, { clicked += "delete" })
        dialog.showDialog()
        dialog.setVideoInfo(video)
        // The title is the display name without its ".mp4" extension.
        assertEquals("clip_1", dialog.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals("01:05", dialog.findViewById<TextView>(R.id.tvDuration).text.toString())
        // Clicks play, share and delete in that order; the recorded list must match the order
        // exactly.
        listOf(R.id.ivPlayIcon, R.id.ivShare, R.id.ivDelete).forEach { dialog.findViewById<android.view.View>(it).performClick() }
        assertEquals(listOf("play", "share", "delete"), clicked)
        dialog.findViewById<android.view.View>(R.id.ivClose).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun detailDialogShowsPathSizeAndResolution() {
        val dialog = VideoDetailDialog(activity, 3)
        dialog.showDialog()
        dialog.setVideoInfo(video)
        assertEquals(video.path, dialog.findViewById<TextView>(R.id.tvPath).text.toString())
        assertEquals("720\u00d71280", dialog.findViewById<TextView>(R.id.tvDefine).text.toString())
        // Only the leading digit is asserted, leaving the unit and decimals to the size formatter.
        assertEquals(true, dialog.findViewById<TextView>(R.id.tvSize).text.toString().startsWith("3"))
    }

    @Test
    fun renameDialogHandsOnTheTypedName() {
        var named = ""
        // The positive callback receives the dialog and the text; it stores the text and dismisses
        // the dialog itself, which is why it is closed afterwards.
        val dialog = RenameDialog.Builder(activity, activity, 2).setTitle(R.string.mj).setHint(R.string.qa)
            .setText("clip_1").setPositiveButton(android.R.string.ok) { d, text -> named = text; d.dismiss() }
            .create()
        dialog.showWithLayout()
        assertEquals("clip_1", dialog.findViewById<EditText>(R.id.et_input).text.toString())
        // The surrounding spaces check that the name handed on is trimmed.
        dialog.findViewById<EditText>(R.id.et_input).setText(" holiday ")
        dialog.findViewById<TextView>(R.id.tv_ok).performClick()
        // Idling runs anything the click posted to the main looper before the result is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("holiday", named)
        assertFalse(dialog.isShowing)
    }
}
