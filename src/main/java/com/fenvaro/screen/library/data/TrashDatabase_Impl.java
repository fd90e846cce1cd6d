/*
 * Room database with one table, TrashMedia, which holds a single integer id key. The open helper
 * creates, drops and checks that table and passes each lifecycle event on to any registered
 * RoomDatabase.Callback. It also connects the invalidation tracker to the open database. The DAO
 * is created lazily on first access and then shared.
 */
package com.fenvaro.screen.library.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import trash.TrashDao;
import trash.TrashDao_Impl;

public final class TrashDatabase_Impl extends TrashDatabase {
    /**
     * Declared volatile so that the double-checked locking in getTrashDao never hands out a
     * half-built instance to another thread.
     */
    public volatile TrashDao _trashDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Delegate(1) sets schema version 1. The first hash passed after the delegate is the same
        // one that createAllTables writes into room_master_table, so the value stored on disk can
        // be matched against the code's schema.
        RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {

            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // id is both NOT NULL and the primary key, so inserting a duplicate id fails
                // unless the DAO uses a conflict strategy.
                db.execSQL("CREATE TABLE IF NOT EXISTS `TrashMedia` (`id` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The fixed row id 42 together with INSERT OR REPLACE keeps exactly one identity
                // row, overwriting it instead of adding another.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f4c5f5066a98364621b62505513a757d')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `TrashMedia`");
                if (TrashDatabase_Impl.this.mCallbacks != null) {
                    int _size = TrashDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback) TrashDatabase_Impl.this.mCallbacks.get(_i)).onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                if (TrashDatabase_Impl.this.mCallbacks != null) {
                    int _size = TrashDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback) TrashDatabase_Impl.this.mCallbacks.get(_i)).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The database is stored and the tracker is set up before the user callbacks run,
                // so those callbacks see a database that is ready to observe.
                TrashDatabase_Impl.this.mDatabase = db;
                TrashDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (TrashDatabase_Impl.this.mCallbacks != null) {
                    int _size = TrashDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback) TrashDatabase_Impl.this.mCallbacks.get(_i)).onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
                DBUtil.dropFtsSyncTriggers(db);
            }

            // Compares the expected TrashMedia schema with the one found in the database.
            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                HashMap<String, TableInfo.Column> _columns = new HashMap(1);
                // The arguments mean column id, of type INTEGER, not null, first in the primary
                // key, with no default value.
                _columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                HashSet _foreignKeys = new HashSet(0);
                HashSet _indices = new HashSet(0);
                TableInfo _infoTrashMedia = new TableInfo("TrashMedia", _columns, _foreignKeys, _indices);
                TableInfo _existingTrashMedia = TableInfo.read(db, "TrashMedia");
                // A mismatch returns an invalid result whose message shows the expected and the
                // found table side by side. A match returns valid with a null message.
                if (!_infoTrashMedia.equals(_existingTrashMedia)) {
                    return new RoomOpenHelper.ValidationResult(false, "TrashMedia(com.fenvaro.screen.library.data.TrashMedia).\n Expected:\n" + _infoTrashMedia + "\n Found:\n" + _existingTrashMedia);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "f4c5f5066a98364621b62505513a757d", "f47086e541c6e918a1d1e097adb4f3c8");

        SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // The table has no FTS shadow tables and no views, so both maps are empty and only
        // TrashMedia is watched for changes.
        HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, new String[]{"TrashMedia"});
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Links the DAO class to the type converters its implementation declares, so Room can
        // check they were supplied.
        _typeConvertersMap.put(TrashDao.class, TrashDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public Set<Class<? extends androidx.room.migration.AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // Without auto-migration specs or auto-migrations, any version change depends on manual
        // migrations or destructive fallback set up elsewhere.
        return new HashSet<>();
    }

    @Override
    public List<androidx.room.migration.Migration> getAutoMigrations(Map<Class<? extends androidx.room.migration.AutoMigrationSpec>, androidx.room.migration.AutoMigrationSpec> autoMigrationSpecs) {
        return new ArrayList<>();
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread, because the delete blocks on disk I/O.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // If the DELETE throws, setTransactionSuccessful is skipped, and endTransaction in the
            // finally block then rolls back, leaving the table unchanged.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `TrashMedia`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    public TrashDao getTrashDao() {
        // This fast path reads the field without a lock. The second null check inside the
        // synchronized block makes sure racing threads build only one TrashDao_Impl.
        if (this._trashDao != null) {
            return this._trashDao;
        }
        synchronized (this) {
            if (this._trashDao == null) {
                this._trashDao = new TrashDao_Impl(this);
            }
            return this._trashDao;
        }
    }
}
