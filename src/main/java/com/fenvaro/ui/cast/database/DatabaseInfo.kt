package com.fenvaro.ui.cast.database

import androidx.room.RoomDatabase
import dao.DeviceDao

/**
 * Room database whose only exposed DAO is the one returned by getCastDao.
 */
abstract class DatabaseInfo : RoomDatabase() {
    abstract fun getCastDao(): DeviceDao
}
