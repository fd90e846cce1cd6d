/*
 * Room database over the single `device` table of DeviceEntity rows, handed out as one cached
 * instance per application object.
 */
package com.fenvaro.ui.cast.database

import android.app.Application
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import dao.DeviceDao
import entity.DeviceEntity
import manager.CastManager

@Database(entities = [DeviceEntity::class], version = 1, exportSchema = false)
abstract class DatabaseInfo : RoomDatabase() {
    abstract fun getCastDao(): DeviceDao

    override fun clearAllTables() {
        // Only the `device` table is emptied, through the writable SQLite handle.
        openHelper.writableDatabase.execSQL("DELETE FROM `device`")
    }

    companion object {
        private var instance: DatabaseInfo? = null
        private var owner: Application? = null

        /** The cast database of the session's application (CastManager.init). */
        @Synchronized
        fun getInstance(): DatabaseInfo {
            // Throws if CastManager has no application yet; an application object other than the
            // cached owner triggers a new build that replaces instance.
            val application = CastManager.application!!
            return instance?.takeIf { owner === application }
                ?: Room.databaseBuilder(application, DatabaseInfo::class.java, "cast_device.db").build()
                    .also { instance = it; owner = application }
        }
    }
}
