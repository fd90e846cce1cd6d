/*
 * A Robolectric test of the works screen inside EditActivity. Two files are made with ffmpeg in
 * different output folders under Config.getRootPath() and registered through MediaSaveHelper. The
 * test then navigates to the media_store destination, filters to the audio group, renames the song
 * through its dialog, returns to the first group, selects both rows and deletes them from the
 * toolbar. MediaStoreViewModel is read from the activity's store to map rows back to file paths.
 * Loading, renaming and deleting finish asynchronously, so every check waits through
 * ToolHost.idleUntil.
 */
package com.fenvaro.videotoolui.ui.main

import androidx.appcompat.app.AlertDialog
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import adapter.MediaStoreAdapter
import com.fenvaro.audiotool.commonlib.utils.MediaSaveHelper
import com.fenvaro.screen.ui.activity.EditActivity
import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolui.R
import com.fenvaro.videotoolui.ui.viewmodels.MediaStoreViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** My works: the tools' results in groups; one is renamed, then two are selected and deleted. */
@RunWith(RobolectricTestRunner::class)
class MediaStoreFragmentTest {
    /**
     * The file is written to root/dir/name.ext with its parent folders created, then handed to
     * MediaSaveHelper.saveMedia with callbacks that do nothing.
     */
    private fun save(dir: String, name: String, ext: String, source: String) {
        val file = File(Config.getRootPath(), "$dir/$name.$ext").apply { parentFile!!.mkdirs() }
        assertEquals(0, ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", source, "-pix_fmt", "yuv420p", file.path).start().waitFor())
        MediaSaveHelper.saveMedia(RuntimeEnvironment.getApplication().contentResolver, name, Config.getRootPath(), dir, name, file.lastModified(), ext, {}) { _, _, _, _, _, _ -> }
    }

    /**
     * A 1000x1000 layout makes every row get a view holder. The !! throws if the adapter is
     * missing or a row falls outside that area.
     */
    private fun RecyclerView.holders(): List<RecyclerView.ViewHolder> {
        measure(0, 0); layout(0, 0, 1000, 1000)
        return (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!! }
    }

    @Test
    fun groupsRenameAndDeleteSelected() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(*Config.getRequiredPermissions())
        save(Config.primaryOutput().dir, "song", "mp3", "sine=d=1")
        save(Config.tertiaryOutput().dir, "film", "mp4", "testsrc=s=160x120:d=1:r=10")
        // setup() moves the activity through create, start, resume and visible, with the action
        // code and nav graph passed as intent extras.
        val activity = Robolectric.buildActivity(EditActivity::class.java, Intent(app, EditActivity::class.java)
            .putExtra("edit_action", 12545).putExtra("nav_graph", R.xml.nav_media_edit)).setup().get()
        val nav = (activity.supportFragmentManager.findFragmentById(R.id.edit_host_fragment) as NavHostFragment).navController
        // This waits up to 10 s for the graph to have a current destination, because navigate
        // before then would have no graph to work from.
        assertTrue(ToolHost.idleUntil(10) { nav.currentDestination != null })
        nav.navigate(R.id.media_store)
        val store = ViewModelProvider(activity)[MediaStoreViewModel::class.java]
        val works = { activity.findViewById<RecyclerView>(R.id.media_recycler) }
        // Both saved files must be listed before filtering starts.
        assertTrue(ToolHost.idleUntil { works()?.adapter?.itemCount == 2 })

        // Tapping the spinner title opens the group list. The audio group's row is then found by
        // its title starting with the title_audio_clip string.
        activity.findViewById<TextView>(R.id.store_art_spinner_title).performClick()
        val audioGroup = app.getString(R.string.title_audio_clip)
        activity.findViewById<RecyclerView>(R.id.store_arts_recycler).holders()
            .first { (it.itemView as TextView).text.startsWith(audioGroup) }.itemView.performClick()
        ToolHost.idleUntil(1) { false }
        // After filtering, the title shows the group name followed by the item count in
        // parentheses: one song gives "(1)".
        assertEquals("$audioGroup(1)", activity.findViewById<TextView>(R.id.store_art_spinner_title).text.toString())
        // The path is captured before renaming because the item's path changes afterwards.
        val song = File(store.currentGroup.value!!.items.single().path)
        (works().holders().single() as MediaStoreAdapter.Holder).rename.performClick()
        val rename = ShadowDialog.getLatestDialog()
        rename.findViewById<EditText>(R.id.file_name_edit).setText("tune")
        rename.findViewById<Button>(R.id.positive_button).performClick()
        val tune = File(song.parentFile, "tune.mp3")
        // The rename keeps the folder and the extension, so song.mp3 becomes tune.mp3 beside it.
        // The old file must no longer exist.
        assertTrue(ToolHost.idleUntil { tune.exists() && !song.exists() })

        // Row 0 of the group list leads back to a group holding both items, as the count of 2
        // checks.
        activity.findViewById<RecyclerView>(R.id.store_arts_recycler).holders()[0].itemView.performClick()
        assertTrue(ToolHost.idleUntil { works().adapter!!.itemCount == 2 })
        // The film is the item with mediaType 0. Checking that it exists first means its later
        // absence can only come from the deletion.
        val film = File(store.currentGroup.value!!.items.first { it.mediaType == 0 }.path)
        assertTrue(film.exists())
        val rows = works().holders().map { it as MediaStoreAdapter.Holder }
        // A long press on the first title starts selection and a plain click adds the second. Both
        // must end up selected for the deletion to empty the list.
        rows[0].title.performLongClick()
        rows[1].title.performClick()
        // Running the toolbar's delete action opens a confirmation AlertDialog, whose positive
        // button performs the deletion.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.store_delete, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The deletion must remove the file on disk as well as empty the list.
        assertTrue(ToolHost.idleUntil { !film.exists() && works().adapter!!.itemCount == 0 })
    }
}
