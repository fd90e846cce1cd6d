/*
 * Implements DeviceDao on a RoomDatabase. Inserts go through an insertion adapter inside a
 * transaction. Lookups bind a pooled query, read the first cursor row by column name, and release
 * both cursor and query afterwards.
 */
package dao;

import android.database.Cursor;
import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteStatement;
import entity.DeviceEntity;
import java.util.Collections;
import java.util.List;

/** DeviceDao over Room, in the form Room's compiler gives it. */
public final class DeviceDaoImpl implements DeviceDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DeviceEntity> __insertionAdapterOfDeviceEntity;

  public DeviceDaoImpl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDeviceEntity = new EntityInsertionAdapter<DeviceEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, which SQLite replaces by a fresh key when id is
        // the integer primary key, so new entities need no id.
        return "INSERT OR REPLACE INTO `device` (`id`,`deviceName`,`serialNumber`,`identifierString`,`connectDate`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final DeviceEntity entity) {
        // Bind positions are 1-based and follow the column list of the query above.
        statement.bindLong(1, entity.getId());
        bindText(statement, 2, entity.getDeviceName());
        bindText(statement, 3, entity.getSerialNumber());
        bindText(statement, 4, entity.getIdentifierString());
        statement.bindLong(5, entity.getConnectDate());
      }
    };
  }

  /**
   * Binds SQL NULL for a null string instead of passing null to bindString.
   */
  private static void bindText(final SupportSQLiteProgram statement, final int index, final String value) {
    if (value == null) {
      statement.bindNull(index);
    } else {
      statement.bindString(index, value);
    }
  }

  @Override
  public void insert(final DeviceEntity device) {
    __db.assertNotSuspendingTransaction();
    // The transaction commits only if setTransactionSuccessful is reached; if the insert throws,
    // endTransaction in finally rolls it back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfDeviceEntity.insert(device);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public DeviceEntity findDevice(final String name, final String uri) {
    // acquire takes a query with two arguments from Room's pool; release in finally returns it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM device WHERE deviceName = ? AND identifierString = ? LIMIT 1", 2);
    bindText(_statement, 1, name);
    bindText(_statement, 2, uri);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      if (!_cursor.moveToFirst()) {
        return null;
      }
      // Columns are located by name, so the read does not depend on column order; a missing column
      // throws.
      final int _id = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _deviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceName");
      final int _serialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serialNumber");
      final int _identifierString = CursorUtil.getColumnIndexOrThrow(_cursor, "identifierString");
      final int _connectDate = CursorUtil.getColumnIndexOrThrow(_cursor, "connectDate");
      return new DeviceEntity(_cursor.getLong(_id),
          _cursor.isNull(_deviceName) ? null : _cursor.getString(_deviceName),
          _cursor.isNull(_serialNumber) ? null : _cursor.getString(_serialNumber),
          _cursor.isNull(_identifierString) ? null : _cursor.getString(_identifierString),
          _cursor.getLong(_connectDate));
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed: every column is read as a string or a long.
    return Collections.emptyList();
  }
}
