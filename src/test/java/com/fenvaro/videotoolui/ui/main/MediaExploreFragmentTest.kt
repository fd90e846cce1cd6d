/*
 * Drives the media picker inside EditActivity against videos inserted into Robolectric's media
 * store. video creates each store entry, writes a real one-second clip with ffmpeg at the path the
 * store reports, and then records the file size in the entry. rows measures and lays out a
 * RecyclerView and returns every bound row as a TextView, so rows can be found and clicked by
 * their text. The first test picks two videos through a folder filter, a search and the selection
 * panel, then compresses both at a 30% preset. The second opens one video in the clip editor and
 * cuts a dragged range.
 */
package com.fenvaro.videotoolui.ui.main

import android.content.ContentValues
import android.content.Intent
import android.provider.MediaStore
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.fenvaro.screen.ui.activity.EditActivity
import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolbase.data.MediaExploreViewModel
import com.fenvaro.videotoolui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import viewmodel.TranscodeState
import java.io.File

/**
 * The picker: for the compress tool a folder, a search and the selection panel choose two videos,
 * the list screen takes them with a quality preset and both are compressed and saved; a single-video
 * tool opens the tapped video in its editor.
 */
@RunWith(RobolectricTestRunner::class)
class MediaExploreFragmentTest {
    /** A video the device recorded into [dir]: its media store entry, then its file and size; returns the file. */
    private fun video(dir: String, name: String): File {
        val cr = RuntimeEnvironment.getApplication().contentResolver
        val uri = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "$name.mp4")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "$dir/")
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            // The duration is set in milliseconds to match the one-second clip written below.
            put(MediaStore.MediaColumns.DURATION, 1000)
        })!!
        // The DATA column gives the file path the store assigned from the relative path and
        // display name.
        val path = cr.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)!!.use { it.moveToFirst(); it.getString(0) }
        // The folder is created first, since ffmpeg does not create missing directories.
        File(path).parentFile!!.mkdirs()
        assertEquals(0, ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=s=160x120:d=1:r=10", "-pix_fmt", "yuv420p",
            path).start().waitFor())
        // The size is written afterwards, because the entry was inserted before its file existed.
        cr.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.SIZE, File(path).length()) }, null, null)
        return File(path)
    }

    private fun RecyclerView.rows(): List<TextView> {
        // Every position must get a view holder from the 1000 by 1000 layout, or !! throws.
        measure(0, 0); layout(0, 0, 1000, 1000)
        return (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView as TextView }
    }

    @Test
    fun foldersSearchAndSelectionPanelChooseVideosToCompress() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(*Config.getRequiredPermissions())
        // The two videos sit in different folders, so the folder filter can tell them apart.
        val sources = listOf(video("DCIM/Camera", "beach"), video("Movies", "party"))
        val activity = Robolectric.buildActivity(EditActivity::class.java, Intent(app, EditActivity::class.java)
            .putExtra("edit_action", 12548).putExtra("nav_graph", R.xml.nav_media_edit)).setup().get()
        val explore = ViewModelProvider(activity)[MediaExploreViewModel::class.java]
        val list = { activity.findViewById<RecyclerView>(R.id.media_list) }
        // Before any folder is chosen, both videos are listed.
        assertTrue(ToolHost.idleUntil { list()?.adapter?.itemCount == 2 })

        activity.findViewById<TextView>(R.id.art_spinner_title).performClick()
        // The folder row's text starts with the last part of the relative path: DCIM/Camera is
        // listed as Camera.
        activity.findViewById<RecyclerView>(R.id.arts_list).rows().first { it.text.startsWith("Camera") }.performClick()
        ToolHost.idleUntil(1) { false }
        // The spinner title shows the folder with its count, Camera(1), and the main list then
        // holds only beach.
        assertEquals("Camera(1)", activity.findViewById<TextView>(R.id.art_spinner_title).text.toString())
        list().rows().single().performClick()

        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_search, 0)
        activity.findViewById<EditText>(R.id.search_edit_text).setText("party")
        val results = activity.findViewById<RecyclerView>(R.id.search_result_list)
        assertTrue(ToolHost.idleUntil { results.adapter!!.itemCount == 1 })
        results.rows().single().performClick()
        // Only the part of each title before the first '-' is compared. The order is beach then
        // party, the order in which they were picked.
        assertEquals(listOf("beach", "party"), explore.selectedMediaList.value!!.map { it.title.substringBefore('-') })

        activity.findViewById<TextView>(R.id.explore_selected_bar).performClick()
        ToolHost.idleUntil(1) { false }
        // Clicking a row in the selected panel removes it, leaving party. beach is then picked
        // again from the main list, which is still filtered to Camera.
        activity.findViewById<RecyclerView>(R.id.selected_list).rows()[0].performClick()
        assertEquals(listOf("party"), explore.selectedMediaList.value!!.map { it.title.substringBefore('-') })
        list().rows().single().performClick()

        activity.findViewById<TextView>(R.id.explore_selected_confirm).performClick()
        val nav = (activity.supportFragmentManager.findFragmentById(R.id.edit_host_fragment) as NavHostFragment).navController
        // Confirm moves to the list screen, and both videos reach TranscodeState.
        assertTrue(ToolHost.idleUntil(5) { nav.currentDestination?.id == R.id.media_2_list_media_list })
        val state = ViewModelProvider(activity)[TranscodeState::class.java]
        assertEquals(2, state.selectedItems.value!!.size)
        ToolHost.idleUntil(1) { false }
        // The 30% preset is chosen from the quality list by its text.
        activity.findViewById<RecyclerView>(R.id.progress_recycler).rows().first { it.text == "30%" }.performClick()
        activity.findViewById<TextView>(R.id.selected_list_media_output_confirm).performClick()
        assertTrue(ToolHost.idleUntil { state.results.value!!.size == 2 })
        assertTrue(state.results.value!!.all { it.path.contains("/Movies/Editor/") })
        // At 30 % of each source's own bit rate, each result is well under its source's size.
        for (source in sources) {
            // Each result is matched to its source by file name. 0.6 is a loose bound, twice the
            // 30% preset.
            assertTrue(File(state.results.value!!.single { it.path.endsWith(source.name) }.path).length() < source.length() * 0.6)
        }
    }

    @Test
    fun aSingleVideoToolOpensTheTappedVideoAndCutsTheDraggedRange() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(*Config.getRequiredPermissions())
        video("Movies", "trip")
        val activity = Robolectric.buildActivity(EditActivity::class.java, Intent(app, EditActivity::class.java)
            .putExtra("edit_action", 12545).putExtra("nav_graph", R.xml.nav_media_edit)).setup().get()
        val list = { activity.findViewById<RecyclerView>(R.id.media_list) }
        assertTrue(ToolHost.idleUntil { list()?.adapter?.itemCount == 1 })
        list().rows().single().performClick()
        val nav = (activity.supportFragmentManager.findFragmentById(R.id.edit_host_fragment) as NavHostFragment).navController
        assertTrue(ToolHost.idleUntil(5) { nav.currentDestination?.id == R.id.video_clip_video_edit })
        ToolHost.idleUntil(2) { false }
        // Dragging from 250 to 750 on the 1000 ms clip leaves a 500 ms range. ffprobe below must
        // report it as 0.5 s, within 0.15.
        ToolHost.dragRange(activity, 250, 750)
        activity.findViewById<EditText>(R.id.gif_title_edit).setText("cut")
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_confirm, 0)
        val state = ViewModelProvider(activity)[TranscodeState::class.java]
        assertTrue(ToolHost.idleUntil { state.results.value!!.isNotEmpty() })
        val clip = state.results.value!!.single().path
        assertTrue(clip.endsWith("/Movies/Editor/cut.mp4"))
        // ffprobe prints only the format duration in seconds as bare CSV, which is trimmed and
        // parsed for the comparison.
        assertEquals(0.5, ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", clip).start()
            .inputStream.bufferedReader().readText().trim().toDouble(), 0.15)
    }
}
