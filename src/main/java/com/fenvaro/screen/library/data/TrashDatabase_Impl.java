package com.fenvaro.screen.library.data;

import androidx.room.RoomDatabase;

import h3.g_2;
import h3.h_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import trash.TrashDao;
import trash.TrashDao_Impl;

public final class TrashDatabase_Impl extends TrashDatabase {
    public volatile TrashDao _trashDao;

    @Override
    public h_2 h(androidx.room.a_2 configuration) {
        androidx.room.g_2 _openCallback = new androidx.room.g_2(configuration, new androidx.room.g_2.b_2(1) {

            @Override
            public void a(g_2 db) {
                // This must match the schema that g checks below: one TrashMedia table whose only
                // column is a non-null INTEGER primary key id.
                db.v("CREATE TABLE IF NOT EXISTS `TrashMedia` (`id` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                db.v("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This hash is the same string as the first hash passed after the callback below.
                // Change both together whenever the schema changes.
                db.v("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f4c5f5066a98364621b62505513a757d')");
            }

            @Override
            public void b(g_2 db) {
                // Drops the table before notifying callbacks. A null callback list is skipped.
                db.v("DROP TABLE IF EXISTS `TrashMedia`");
                if (TrashDatabase_Impl.this.h != null) {
                    int _size = TrashDatabase_Impl.this.h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.b_2) TrashDatabase_Impl.this.h.get(_i)).b(db);
                    }
                }
            }

            @Override
            public void c(g_2 db) {
                if (TrashDatabase_Impl.this.h != null) {
                    int _size = TrashDatabase_Impl.this.h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.b_2) TrashDatabase_Impl.this.h.get(_i)).a(db);
                    }
                }
            }

            @Override
            public void d(g_2 db) {
                // Stores db before w and the callbacks run, so they see the open database.
                TrashDatabase_Impl.this.a = db;
                TrashDatabase_Impl.this.w(db);
                if (TrashDatabase_Impl.this.h != null) {
                    int _size = TrashDatabase_Impl.this.h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.b_2) TrashDatabase_Impl.this.h.get(_i)).c(db);
                    }
                }
            }

            @Override
            public void e(g_2 db) {
            }

            @Override
            public void f(g_2 db) {
                f3.b_2.b(db);
            }

            // Compares the expected TrashMedia schema with the one found in the database.
            @Override
            public androidx.room.g_2.c_2 g(g_2 db) {
                HashMap<String, f3.d_2.a_2> _columns = new HashMap(1);
                // Must mirror the CREATE TABLE in a. Any change in column type, nullability or key
                // makes the comparison fail.
                _columns.put("id", new f3.d_2.a_2("id", "INTEGER", true, 1, null, 1));
                HashSet _foreignKeys = new HashSet(0);
                HashSet _indices = new HashSet(0);
                f3.d_2 _infoTrashMedia = new f3.d_2("TrashMedia", _columns, _foreignKeys, _indices);
                f3.d_2 _existingTrashMedia = f3.d_2.a(db, "TrashMedia");
                // On a mismatch, the result carries false and a message with both the expected and
                // the found schema.
                if (!_infoTrashMedia.equals(_existingTrashMedia)) {
                    return new androidx.room.g_2.c_2(false, "TrashMedia(com.fenvaro.screen.library.data.TrashMedia).\n Expected:\n" + _infoTrashMedia + "\n Found:\n" + _existingTrashMedia);
                }
                return new androidx.room.g_2.c_2(true, null);
            }
        }, "f4c5f5066a98364621b62505513a757d", "f47086e541c6e918a1d1e097adb4f3c8");

        h_2.b_2 _sqliteConfig = h_2.b_2.a(configuration.a).d(configuration.b).c(_openCallback).b();
        return configuration.c.a(_sqliteConfig);
    }

    @Override
    public androidx.room.d_2 g() {
        HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // There are no shadow tables or views. TrashMedia is the only table tracked.
        return new androidx.room.d_2(this, _shadowTablesMap, _viewTables, new String[]{"TrashMedia"});
    }

    @Override
    public Map q() {
        HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(TrashDao.class, TrashDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public Set p() {
        return new HashSet<>();
    }

    @Override
    public List j(Map autoMigrationSpecs) {
        return new ArrayList();
    }

    @Override
    public TrashDao getTrashDao() {
        // Double-checked locking. The volatile field lets this unlocked read see only a fully
        // built instance, and the lock ensures there is one TrashDao_Impl per database.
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
