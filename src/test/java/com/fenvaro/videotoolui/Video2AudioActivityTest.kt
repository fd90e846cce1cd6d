/*
 * Follows a video-to-audio job from an incoming VIEW intent to the saved screen and back home. The
 * test makes a one-second video with a tone track using ffmpeg, registers an outside share target
 * that accepts audio, and gives Robolectric's metadata retriever a 1000 ms duration for the file,
 * since that shadow returns only metadata added to it. It then names the output and confirms, and
 * waits for the single result in the shared TranscodeState. On the saved screen, the row's tap,
 * long press and right-edge touch open the music dialog, the message dialog and the share chooser.
 * The home action finishes the screen and starts the main activity.
 */
package com.fenvaro.videotoolui

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.fenvaro.screen.ui.activity.MainActivity
import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolui.ui.dialog.MsgDialog
import com.fenvaro.videotoolui.ui.dialog.MusicDialog
import com.fenvaro.videotoolui.ui.main.ToolHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import server.PromotionServer
import viewmodel.TranscodeState
import java.io.File

/**
 * Video to audio from another app's file: the editor takes the late-loaded video, the sound track
 * is saved, and the saved screen previews, details and shares it, and goes home.
 */
@RunWith(RobolectricTestRunner::class)
class Video2AudioActivityTest {
    @Test
    fun savesTheSoundTrackAndShowsItOnTheSavedScreen() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(*Config.getRequiredPermissions())
        val server = PromotionServer().apply { start() }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("promotion_server", server.url).commit()
        val mp4 = File(app.cacheDir, "concert.mp4")
        // The video and tone inputs are both one second long; -shortest ends the file at the
        // shorter one, and yuv420p sets a common pixel format.
        assertEquals(0, ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=s=160x120:d=1:r=10", "-f", "lavfi",
            "-i", "sine=d=1", "-pix_fmt", "yuv420p", "-shortest", mp4.path).start().waitFor())
        // Gives the share step an installed outside app whose filter accepts ACTION_SEND for
        // audio.
        val share = ComponentName("com.other.player", "com.other.player.Share")
        shadowOf(app.packageManager).addActivityIfNotPresent(share)
        shadowOf(app.packageManager).addIntentFilterForActivity(share, IntentFilter(Intent.ACTION_SEND).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("audio/*") })

        ShadowMediaMetadataRetriever.addMetadata(mp4.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000")
        val activity = Robolectric.buildActivity(Video2AudioActivity::class.java, Intent(Intent.ACTION_VIEW)
            .setDataAndType(Uri.fromFile(mp4), "video/mp4").setClass(app, Video2AudioActivity::class.java)).setup().get()
        val state = ViewModelProvider(activity)[TranscodeState::class.java]
        assertTrue(ToolHost.idleUntil { state.selectedItem.value != null })
        // The name typed here becomes the saved file name: "voice" gives voice.mp3 under
        // Music/Editor.
        activity.findViewById<EditText>(R.id.gif_title_edit).setText("voice")
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_confirm, 0)
        assertTrue(ToolHost.idleUntil { !state.results.value.isNullOrEmpty() })
        // single fails unless the job produced exactly one result.
        val sound = state.results.value!!.single()
        assertTrue(sound.path.endsWith("/Music/Editor/voice.mp3") && File(sound.path).length() > 0)

        val nav = (activity.supportFragmentManager.findFragmentById(R.id.video_clip_host_fragment) as NavHostFragment).navController
        // After saving, the nav graph moves on to the saved screen.
        assertTrue(ToolHost.idleUntil(10) { nav.currentDestination?.id == R.id.media_2_list_media_saved })
        // A condition that is never true simply lets the looper run for its full allowance, so the
        // saved list can bind its rows.
        ToolHost.idleUntil(1) { false }
        val list = activity.findViewById<RecyclerView>(R.id.saved_list)
        // The list is measured and then laid out at a fixed 1000 by 400, so it creates a view
        // holder for its first row.
        list.measure(0, 0); list.layout(0, 0, 1000, 400)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        row.performClick()
        assertTrue(ShadowDialog.getLatestDialog() is MusicDialog)
        assertEquals("voice", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.title_view).text.toString())
        ShadowDialog.getLatestDialog().dismiss()
        row.performLongClick()
        assertTrue(ShadowDialog.getLatestDialog() is MsgDialog)
        ShadowDialog.getLatestDialog().dismiss()
        val t = SystemClock.uptimeMillis()
        // A raw ACTION_UP 10 px in from the row's right edge and 5 px down is dispatched directly
        // to the row; it must start the share chooser rather than the tap action.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, row.width - 10f, 5f, 0))
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the send intent, and that intent's stream is the saved sound's URI.
        assertEquals(sound.uri, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra(Intent.EXTRA_STREAM))

        activity.findViewById<Toolbar>(R.id.saved_toolbar).menu.performIdentifierAction(R.id.action_home, 0)
        // The home action finishes the screen and starts MainActivity next.
        ToolHost.idleUntil(2) { activity.isFinishing }
        assertTrue(activity.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        server.stop()
    }
}
