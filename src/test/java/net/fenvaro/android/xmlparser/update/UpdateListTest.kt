/*
 * Runs UpdateAsyncTask's background step directly against a local PromotionServer, whose address
 * is written to the default preferences before each test. The tests check parsing: a string
 * version code becomes an int, and a null version name becomes empty. They also check that the
 * cached list is reused while Last-Modified is unchanged, and that a missing or truncated list
 * gives null.
 */
package net.fenvaro.android.xmlparser.update

import android.preference.PreferenceManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.PromotionServer

/** The update list comes from the promotion server (loopback stand-in) and is cached by Last-Modified. */
@RunWith(RobolectricTestRunner::class)
class UpdateListTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val server = PromotionServer()

    @Before
    fun setUp() {
        server.start()
        // commit writes synchronously, so the address is stored before any fetch reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("promotion_server", server.url).commit()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * Calls doInBackground on the test thread with no executor; the completion callback does
     * nothing.
     */
    private fun fetch(name: String): UpdateResult? = UpdateAsyncTask(app) {}.doInBackground(name)

    @Test
    fun listIsFetchedParsedAndCachedUntilModified() {
        server.put("/updatelistV2/recorder.json", """{"versionCode":"12","versionName":null,"apps":[{"packageName":"a.b","name":"AB"}]}""", 1_700_000_000_000)
        val first = fetch("recorder")!!
        assertEquals(12, first.versionCode)
        assertEquals("", first.versionName)
        assertEquals("a.b", first.apps[0].packageName)
        // Same Last-Modified: the cached copy is read, even though the server's body changed.
        server.put("/updatelistV2/recorder.json", """{"versionCode":13}""", 1_700_000_000_000)
        assertEquals(12, fetch("recorder")!!.versionCode)
        // A Last-Modified 100 seconds later makes the task fetch and parse the new body.
        server.put("/updatelistV2/recorder.json", """{"versionCode":13}""", 1_700_000_100_000)
        assertEquals(13, fetch("recorder")!!.versionCode)
    }

    @Test
    fun missingListGivesNull() {
        assertNull(fetch("unknown"))
    }

    @Test
    fun aTruncatedListGivesNull() {
        server.put("/updatelistV2/recorder.json", """{"versionCode":"12","apps":[""", 1_700_000_000_000)
        assertNull(fetch("recorder"))
    }
}
