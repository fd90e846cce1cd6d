package com.fenvaro.videotoolui.ui.viewmodels

import com.fenvaro.audiotool.commonlib.utils.MediaSaveHelper
import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolui.R
import com.fenvaro.videotoolui.ui.main.ToolHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** My works: the tools' saved files in groups, and deleting one removes its entry. */
@RunWith(RobolectricTestRunner::class)
class MediaStoreViewModelTest {
    @Test
    fun worksAreGroupedAndDeleted() {
        val app = RuntimeEnvironment.getApplication()
        val dir = File(Config.getRootPath(), Config.primaryOutput().dir).apply { mkdirs() }
        val mp3 = File(dir, "kept.mp3")
        assertEquals(0, ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=d=1", mp3.path).start().waitFor())
        MediaSaveHelper.saveMedia(app.contentResolver, "kept", Config.getRootPath(), Config.primaryOutput().dir, "kept", 0, "mp3", {}) { _, _, _, _, _, _ -> }
        val vm = MediaStoreViewModel(app)
        vm.reloadMedia()
        assertTrue(ToolHost.idleUntil { vm.items.value != null })
        val groups = vm.items.value!!
        assertEquals(listOf(R.string.title_work_all, R.string.title_audio_clip), groups.map { it.groupId })
        val work = groups[1].list.single()
        var done = false
        runBlocking { vm.deleteItemFile(work, 1, { done = true }, { throw it }) }
        assertTrue(ToolHost.idleUntil { done })
        assertEquals(0, app.contentResolver.query(work.uri, null, null, null, null)?.use { it.count } ?: 0)
        assertTrue(groups[1].list.isEmpty())
    }
}
