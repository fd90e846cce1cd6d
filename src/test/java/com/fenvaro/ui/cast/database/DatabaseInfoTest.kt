/*
 * Checks that the cast device table keeps one row per name and description URL. Inserting the same
 * device again with a new serial leaves the newer serial in the row found for that pair, and a
 * different name finds nothing.
 */
package com.fenvaro.ui.cast.database

import entity.DeviceEntity
import manager.CastManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class DatabaseInfoTest {
    @Test
    fun aDeviceConnectedAgainReplacesItsRow() {
        CastManager.init(RuntimeEnvironment.getApplication())
        val dao = DatabaseInfo.getInstance().getCastDao()
        // Runs the DAO calls on a single worker thread. get() blocks until they finish and
        // rethrows any assertion failure from inside, wrapped in ExecutionException.
        Executors.newSingleThreadExecutor().submit {
            // Both rows use id 0, and the second insert must replace the first rather than add a
            // row.
            dao.insert(DeviceEntity(0, "TV", "LB-0001", "http://127.0.0.1:1/description.xml", 1))
            dao.insert(DeviceEntity(0, "TV", "LB-0002", "http://127.0.0.1:1/description.xml", 2))

            val row = dao.findDevice("TV", "http://127.0.0.1:1/description.xml")
            assertEquals("LB-0002", row?.serialNumber)
            assertNull(dao.findDevice("Other TV", "http://127.0.0.1:1/description.xml"))
        }.get()
    }
}
