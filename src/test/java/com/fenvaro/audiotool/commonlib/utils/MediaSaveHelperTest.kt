/*
 * Makes a one-second sine MP3 with the ffmpeg command line in the primary output folder, saves it
 * through MediaSaveHelper.saveMedia and checks the media store entry it reports: path, relative
 * path, MIME type, size, pending flag and bytes. A second save, for a name with no file, must
 * report a null uri. ffmpeg must be on the PATH of the machine running the test.
 */
package com.fenvaro.audiotool.commonlib.utils

import android.net.Uri
import android.provider.MediaStore
import com.fenvaro.videotoolbase.Config
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** On Android 10 and later a result is registered by folder and name, finished, and reads back as the written file with its own length. */
@RunWith(RobolectricTestRunner::class)
class MediaSaveHelperTest {
    @Test
    fun resultIsRegisteredUnderItsFolderAndReadsBack() {
        val cr = RuntimeEnvironment.getApplication().contentResolver
        val dir = Config.primaryOutput().dir
        val file = File(Config.getRootPath(), "$dir/chime.mp3").apply { parentFile!!.mkdirs() }
        // lavfi's sine=d=1 is a one-second tone; -y overwrites a file left by an earlier run; exit
        // code 0 is required.
        assertEquals(0, ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=d=1", file.path).start().waitFor())
        var uri: Uri? = null
        var length = 0L
        // The last lambda gets the result: its second parameter is the uri and its fourth the
        // duration in milliseconds.
        MediaSaveHelper.saveMedia(cr, "chime", Config.getRootPath(), dir, "chime", 1_700_000_000_000, "mp3", {}) { _, u, _, d, _, _ ->
            uri = u; length = d
        }
        // The one-second tone must read back as 900 to 1100 ms.
        assertEquals(1000.0, length.toDouble(), 100.0)
        val columns = arrayOf(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.IS_PENDING)
        cr.query(uri!!, columns, null, null, null)!!.use { c ->
            c.moveToFirst()
            // Robolectric's media store gives each new entry a name of its own (chime-<number>.mp3).
            assertTrue(File(c.getString(0)).let { it.parent == file.parent && it.name.startsWith("chime") })
            assertEquals("$dir/", c.getString(1).let { if (it.endsWith("/")) it else "$it/" })
            assertEquals("audio/mpeg", c.getString(2))
            assertEquals(file.length(), c.getLong(3))
            // 0: the entry is no longer pending.
            assertEquals(0, c.getInt(4))
        }
        assertArrayEquals(file.readBytes(), cr.openInputStream(uri!!)!!.use { it.readBytes() })
        assertTrue(file.parentFile!!.list()!!.none { it.endsWith(".part") })

        // Uri.EMPTY, not null, so assertNull shows the callback ran and passed null.
        var missing: Uri? = Uri.EMPTY
        MediaSaveHelper.saveMedia(cr, "gone", Config.getRootPath(), dir, "gone", 0, "mp3", {}) { _, u, _, _, _, _ -> missing = u }
        assertNull(missing)
    }
}
