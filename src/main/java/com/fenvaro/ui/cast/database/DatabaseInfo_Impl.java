package com.fenvaro.ui.cast.database;

import androidx.annotation.NonNull;

import dbhelper.OpenConfig;
import dbhelper.SchemaOpenHelper;
import dbhelper.TableChangeTracker;

import dbmigration.AutoMigration;
import dbmigration.MigrationSpec;
import dbschema.SqliteUtil;
import dbschema.TableSchema;
import sqlitedb.SqliteDatabase;
import sqlitedb.SqliteOpenHelper;
import dao.DeviceDao;
import dao.DeviceDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Database with one table, device, at schema version 1; the DAO is built lazily and shared for the
 * life of this instance.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DatabaseInfo_Impl extends DatabaseInfo {
  private volatile DeviceDao _deviceDao;

  @Override
  @NonNull
  protected SqliteOpenHelper createOpenHelper(@NonNull final OpenConfig config) {
    final SchemaOpenHelper _openCallback = new SchemaOpenHelper(config, new SchemaOpenHelper.Callback(1) {
      @Override
      public void createAllTables(@NonNull final SqliteDatabase db) {
        db.execSql("CREATE TABLE IF NOT EXISTS `device` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `deviceName` TEXT, `serialNumber` TEXT, `identifierString` TEXT, `connectDate` INTEGER NOT NULL)");
        // identifierString is unique, so a second row with the same identifier is rejected;
        // several rows with a null identifier are still allowed by SQLite.
        db.execSql("CREATE UNIQUE INDEX IF NOT EXISTS `index_device_identifierString` ON `device` (`identifierString`)");
        db.execSql("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The stored hash must match the identity hash given to the open helper below; changing
        // the schema without changing both makes the open check fail.
        db.execSql("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'eda69ae8a9e76f9781c68a5cc864f7c4')");
      }

      @Override
      public void dropAllTables(@NonNull final SqliteDatabase db) {
        db.execSql("DROP TABLE IF EXISTS `device`");
        // Destructive-migration callbacks run after the table is dropped, in registration order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SqliteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SqliteDatabase db) {
        // The database is stored before the tracker is set up and before user callbacks run, so
        // those callbacks can already use it.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SqliteDatabase db) {
        // FTS sync triggers are dropped before migrating, so a schema change is not blocked by
        // triggers on tables it alters.
        SqliteUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SqliteDatabase db) {
      }

      @Override
      @NonNull
      public SchemaOpenHelper.ValidationResult onValidateSchema(@NonNull final SqliteDatabase db) {
        final HashMap<String, TableSchema.Column> _columnsDevice = new HashMap<String, TableSchema.Column>(5);
        // The primary key position is 1 only for id; connectDate is marked not null to match its
        // NOT NULL column.
        _columnsDevice.put("id", new TableSchema.Column("id", "INTEGER", true, 1, null, 1));
        _columnsDevice.put("deviceName", new TableSchema.Column("deviceName", "TEXT", false, 0, null, 1));
        _columnsDevice.put("serialNumber", new TableSchema.Column("serialNumber", "TEXT", false, 0, null, 1));
        _columnsDevice.put("identifierString", new TableSchema.Column("identifierString", "TEXT", false, 0, null, 1));
        _columnsDevice.put("connectDate", new TableSchema.Column("connectDate", "INTEGER", true, 0, null, 1));
        final HashSet<TableSchema.ForeignKey> _foreignKeysDevice = new HashSet<TableSchema.ForeignKey>(0);
        final HashSet<TableSchema.Index> _indicesDevice = new HashSet<TableSchema.Index>(1);
        _indicesDevice.add(new TableSchema.Index("index_device_identifierString", true, Arrays.asList("identifierString"), Arrays.asList("ASC")));
        final TableSchema _infoDevice = new TableSchema("device", _columnsDevice, _foreignKeysDevice, _indicesDevice);
        final TableSchema _existingDevice = TableSchema.read(db, "device");
        // Any difference in columns, types, nullability, primary key position or index fails
        // validation, and the message names both the expected and the found schema.
        if (!_infoDevice.equals(_existingDevice)) {
          return new SchemaOpenHelper.ValidationResult(false, "device(com.fenvaro.ui.cast.data.entity.DeviceEntity).\n"
                  + " Expected:\n" + _infoDevice + "\n"
                  + " Found:\n" + _existingDevice);
        }
        return new SchemaOpenHelper.ValidationResult(true, null);
      }
    }, "eda69ae8a9e76f9781c68a5cc864f7c4", "7fc8454967cef15bff4c2d7d4365c261");
    final SqliteOpenHelper.Builder _sqliteBuilder = SqliteOpenHelper.Builder.of(config.context);
    _sqliteBuilder.name(config.name).callback(_openCallback);
    return config.factory.create(_sqliteBuilder.build());
  }

  @Override
  @NonNull
  protected TableChangeTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only the device table is observed; there are no shadow tables or views to map.
    return new TableChangeTracker(DatabaseInfo_Impl.this, _shadowTablesMap, _viewTables, "device");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(DeviceDao.class, DeviceDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends MigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends MigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends MigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<AutoMigration> getAutoMigrations(
      @NonNull final Map<Class<? extends MigrationSpec>, MigrationSpec> autoMigrationSpecs) {
    // No automatic migrations exist, so this list is empty and cannot be resized.
    final List<AutoMigration> _autoMigrations = Arrays.asList(new AutoMigration[0]);
    return _autoMigrations;
  }

  @Override
  public DeviceDao getCastDao() {
    // Double-checked locking: the volatile field lets the fast path skip the lock, and the second
    // null check stops two threads each creating a DAO.
    if (_deviceDao != null) {
      return _deviceDao;
    } else {
      synchronized(this) {
        if(_deviceDao == null) {
          _deviceDao = new DeviceDaoImpl(this);
        }
        return _deviceDao;
      }
    }
  }
}
