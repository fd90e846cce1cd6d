package com.fenvaro.promotion.statistics.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.fenvaro.promotion.statistics.po.Event
import com.fenvaro.promotion.statistics.po.User

/**
 * The statistics store: the users and the events waiting for upload.
 */
class StatisticsDatabase private constructor(private val appContext: Context) :
    SQLiteOpenHelper(appContext, NAME, null, 1) {
    private val dao = StatisticsDao(this)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE user (id TEXT PRIMARY KEY NOT NULL, upload_time INTEGER NOT NULL, app_name TEXT NOT NULL DEFAULT '', app_ver TEXT NOT NULL DEFAULT '')")
        db.execSQL("CREATE TABLE event (event_id INTEGER PRIMARY KEY AUTOINCREMENT, event_name TEXT NOT NULL, user_id TEXT NOT NULL DEFAULT '')")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun statisticsDao() = dao

    companion object {
        const val NAME = "statistics.db"
        private var instance: StatisticsDatabase? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): StatisticsDatabase {
            val app = context.applicationContext
            return instance?.takeIf { it.appContext === app } ?: StatisticsDatabase(app).also { instance = it }
        }
    }
}

class StatisticsDao(private val database: SQLiteOpenHelper) {
    fun getAllUsers(): List<User> {
        val users = mutableListOf<User>()
        database.readableDatabase.rawQuery("SELECT id, upload_time, app_name, app_ver FROM user", null).use {
            while (it.moveToNext()) {
                users.add(User(it.getString(0), it.getLong(1)).apply {
                    appName = it.getString(2)
                    appVer = it.getString(3)
                })
            }
        }
        return users
    }

    /** The stored events by event name, in insertion order. */
    fun getAllEvents(): Map<String, List<Event>> {
        val events = linkedMapOf<String, MutableList<Event>>()
        database.readableDatabase.rawQuery("SELECT event_id, event_name, user_id FROM event ORDER BY event_id", null).use {
            while (it.moveToNext()) {
                val event = Event(it.getLong(0), it.getString(1), it.getString(2))
                events.getOrPut(event.eventName) { mutableListOf() }.add(event)
            }
        }
        return events
    }

    fun deleteEvents(events: List<Event>) {
        val db = database.writableDatabase
        db.beginTransaction()
        try {
            for (event in events) {
                db.delete("event", "event_id = ?", arrayOf(event.eventId.toString()))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
