/*
 * Runs the three bin queries against the Room database. Each insert and each delete runs in its
 * own transaction. The delete uses one shared prepared statement that is borrowed and handed back
 * on each call. The id list is read through a pooled query whose cursor and statement are released
 * even when reading fails. Every method first checks that it is not called inside a suspending
 * transaction.
 */
package trash;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.fenvaro.screen.library.data.TrashMedia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Room's implementation of TrashDao (written as room-compiler would). */
public final class TrashDao_Impl implements TrashDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<TrashMedia> __insertionAdapterOfTrashMedia;
    private final SharedSQLiteStatement __preparedStmtOfDelete;

    public TrashDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfTrashMedia = new EntityInsertionAdapter<TrashMedia>(__db) {
            @Override
            protected String createQuery() {
                return "INSERT OR REPLACE INTO `TrashMedia` (`id`) VALUES (?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, TrashMedia entity) {
                // Position 1 is SQLite's first placeholder, the single id column.
                statement.bindLong(1, entity.getId());
            }
        };
        // acquire hands out this cached statement, or a new one while the cached one is in use.
        this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM TrashMedia WHERE id = ?";
            }
        };
    }

    @Override
    public void insert(TrashMedia media) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfTrashMedia.insert(media);
            // Without this mark, endTransaction rolls the insert back, which is also what happens
            // when insert throws.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(long id) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        _stmt.bindLong(1, id);
        try {
            __db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            // Released even when the update throws, so the shared statement is free for the next
            // delete.
            __preparedStmtOfDelete.release(_stmt);
        }
    }

    @Override
    public List<Long> getIds() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT id FROM TrashMedia", 0);
        __db.assertNotSuspendingTransaction();
        // false means the cursor is not copied into a window first, and null means no cancellation
        // signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Sized to the row count, so the list need not grow while reading.
            final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                _result.add(_cursor.getLong(0));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Empty, because the queries need no type converters.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
