/*
 * Drives StatisticsEventWorker.doWork directly against a local StatisticsServer, with the user and
 * the events written into StatisticsDatabase as raw SQL rows. setUp must start the server before
 * it stores the server's url under StatisticsApi.PREF_SERVER. It also inserts the user row whose
 * id later arrives as the "uu" field. Each test seeds events with addEvents and runs the worker
 * through runWorker. It then checks the Result, the requests the server collected in received, and
 * which event rows are left.
 */
package com.fenvaro.promotion.statistics

import android.preference.PreferenceManager
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import api.StatisticsApi
import com.fenvaro.promotion.statistics.db.StatisticsDatabase
import com.fenvaro.promotion.statistics.worker.StatisticsEventWorker
import net.fenvaro.android.xmlparser.application.AbstractApplication
import net.fenvaro.android.xmlparser.application.ShellTestApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import server.StatisticsServer

/** The stored events go to the statistics server (loopback stand-in) and are deleted once taken. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ShellTestApplication::class)
class StatisticsUploadTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val server = StatisticsServer()
    private val database get() = StatisticsDatabase.getInstance(app)

    @Before
    fun setUp() {
        server.start()
        // commit writes synchronously, so the worker's later read of this preference already sees
        // the server's url.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(StatisticsApi.PREF_SERVER, server.url).commit()
        // One user row; its id is the value the upload sends as "uu".
        database.writableDatabase.execSQL("INSERT INTO user (id, upload_time) VALUES (?, ?)", arrayOf("user-1", 0L))
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun addEvents(vararg names: String) {
        for (name in names) database.writableDatabase.execSQL("INSERT INTO event (event_name) VALUES (?)", arrayOf(name))
    }

    /**
     * The default "recorder" is sent as "ii". Passing null leaves app_name unset, which the last
     * test expects to give retry.
     */
    private fun runWorker(appName: String? = "recorder"): ListenableWorker.Result {
        val input = Data.Builder().putString("app_name", appName).build()
        // doWork runs synchronously on the test thread, with no WorkManager scheduling involved.
        return StatisticsEventWorker(app, WorkerParams.of(input)).doWork()
    }

    @Test
    fun uploadIsEnqueuedAtStart() {
        // No test code enqueues work, so the one entry under STATISTICS_WORK must come from
        // application startup.
        val infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(AbstractApplication.STATISTICS_WORK).get()
        assertEquals(1, infos.size)
        assertTrue(infos[0].state == WorkInfo.State.ENQUEUED || infos[0].state == WorkInfo.State.RUNNING)
    }

    @Test
    fun countsOfSeveralEventsAreSentTogetherThenDeleted() {
        // Rows are counted by name: two "open" and one "share" go out as one request to
        // /statistics/events, with data {open: 2, share: 1}.
        addEvents("open", "share", "open")
        assertEquals(ListenableWorker.Result.success(), runWorker())
        val (path, form) = server.received.single()
        assertEquals("/statistics/events", path)
        assertEquals("user-1", form["uu"])
        assertEquals("recorder", form["ii"])
        // The counts are read as doubles, so the comparison holds whether the JSON writes 2 or
        // 2.0.
        assertEquals(mapOf("open" to 2.0, "share" to 1.0), org.json.JSONObject(form["data"]!!).let { json ->
            json.keys().asSequence().associateWith { json.getDouble(it) }
        })
        assertTrue(database.statisticsDao().getAllEvents().isEmpty())
    }

    @Test
    fun oneEventIsSentAloneAndKeptWhenRefused() {
        // Two rows with one name take the single-event path, /statistics/event, with their count 2
        // sent as "val".
        addEvents("record", "record")
        // With the server's head code at 500 the worker returns failure, and both "record" rows
        // stay for the next run.
        server.headCode = 500
        assertEquals(ListenableWorker.Result.failure(), runWorker())
        assertEquals("/statistics/event", server.received.single().first)
        assertEquals("2", server.received.single().second["val"])
        assertEquals(2, database.statisticsDao().getAllEvents()["record"]!!.size)
        // Back at 200, the same two rows are sent again and then deleted.
        server.headCode = 200
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertTrue(database.statisticsDao().getAllEvents().isEmpty())
    }

    @Test
    fun withoutAppNameOrServerTheEventsStay() {
        addEvents("open")
        // No app name gives retry and a stopped server gives failure; neither run deletes the
        // "open" row.
        assertEquals(ListenableWorker.Result.retry(), runWorker(null))
        server.stop()
        assertEquals(ListenableWorker.Result.failure(), runWorker())
        assertEquals(1, database.statisticsDao().getAllEvents().size)
    }
}
