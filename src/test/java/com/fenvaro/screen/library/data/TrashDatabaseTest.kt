/*
 * Builds TrashDatabase through Room with main-thread queries allowed, because the test body runs
 * on the main thread. It then writes and reads the TrashMedia table through raw SQL on the open
 * helper. This checks that Room's own schema created the table and its id column, independent of
 * the DAO. clearAllTables must empty the table, which the count of 0 confirms.
 */
package com.fenvaro.screen.library.data

import androidx.room.Room
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The recycle bin's database opens through its Room code, with its TrashMedia table checked. */
@RunWith(RobolectricTestRunner::class)
class TrashDatabaseTest {
    @Test
    fun opensWithTheTrashMediaTable() {
        val app = RuntimeEnvironment.getApplication()
        val db = Room.databaseBuilder(app, TrashDatabase::class.java, "trash.db").allowMainThreadQueries().build()
        assertNotNull(db.getTrashDao())
        val sql = db.openHelper.writableDatabase
        sql.execSQL("INSERT INTO TrashMedia (id) VALUES (?)", arrayOf<Any>(42L))
        sql.query("SELECT id FROM TrashMedia").use {
            it.moveToFirst()
            assertEquals(42L, it.getLong(0))
        }
        db.clearAllTables()
        sql.query("SELECT COUNT(*) FROM TrashMedia").use {
            it.moveToFirst()
            assertEquals(0, it.getInt(0))
        }
        db.close()
    }
}
