package com.fenvaro.screen.library.data

import androidx.room.Database
import androidx.room.RoomDatabase
import trash.TrashDao

/** The recycle bin's database: one TrashMedia table (TrashDatabase_Impl is its Room code). */
@Database(entities = [TrashMedia::class], version = 1)
abstract class TrashDatabase : RoomDatabase() {
    abstract fun getTrashDao(): TrashDao
}
