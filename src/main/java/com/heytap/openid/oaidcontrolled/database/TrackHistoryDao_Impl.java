/*
 * Implements TrackHistoryDao against the history table, with its SQL held in three reusable
 * statement wrappers built once in the constructor. Each write runs in its own transaction on the
 * shared RoomDatabase, commits only after setTransactionSuccessful, and is ended in finally. Reads
 * map cursor columns by name onto new TrackHistory objects and close the cursor and release the
 * query in finally.
 */
package com.heytap.openid.oaidcontrolled.database;

import android.database.Cursor;

import androidx.room.util.CursorUtil;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import androidx.sqlite.db.SupportSQLiteStatement;

public final class TrackHistoryDao_Impl implements TrackHistoryDao {
    /**
     * All statements and transactions go through this database, and the adapters below take their
     * compiled statements from it.
     */
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<TrackHistory> __insertionAdapterOfTrackHistory;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;
    private final EntityDeletionOrUpdateAdapter<TrackHistory> __updateAdapterOfTrackHistory;

    public TrackHistoryDao_Impl(RoomDatabase database) {
        this.__db = database;
        this.__insertionAdapterOfTrackHistory = new EntityInsertionAdapter<TrackHistory>(database) {
            @Override
            public String createQuery() {
                // nullif turns an id of 0 into NULL, so SQLite assigns the next autoincrement id,
                // while OR REPLACE makes a nonzero id overwrite any row with that id. For example,
                // id 0 inserts a new row and id 5 overwrites row 5.
                return "INSERT OR REPLACE INTO `history` (`id`,`event_id`,`json`,`remove_duplicates`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, TrackHistory value) {
                stmt.bindLong(1, value.id);
                // Each nullable reference is bound as SQL NULL rather than skipped, so every
                // placeholder gets a value from this object.
                if (value.event_id == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.event_id);
                }
                if (value.json == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.json);
                }
                if (value.remove_duplicates == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.remove_duplicates);
                }
            }
        };
        this.__updateAdapterOfTrackHistory = new EntityDeletionOrUpdateAdapter<TrackHistory>(database) {
            @Override
            public String createQuery() {
                // Matches the row by id, the fifth placeholder, not by remove_duplicates. The same
                // id goes into the SET list, so the key stays put, and if no row has that id
                // nothing changes.
                return "UPDATE OR REPLACE `history` SET `id` = ?,`event_id` = ?,`json` = ?,`remove_duplicates` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, TrackHistory value) {
                stmt.bindLong(1, value.id);
                if (value.event_id == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.event_id);
                }
                if (value.json == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.json);
                }
                if (value.remove_duplicates == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.remove_duplicates);
                }
                stmt.bindLong(5, value.id);
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Clears every row. Later ids keep counting past the highest one ever used,
                // because AUTOINCREMENT's record is not reset by DELETE.
                return "DELETE FROM history";
            }
        };
    }

    @Override
    public void insert(List<TrackHistory> histories) {
        // The whole list is written in one transaction, so either every row is stored or, if one
        // insert throws, none are.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfTrackHistory.insert((Iterable) histories);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void insert(TrackHistory history) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfTrackHistory.insert(history);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void updateByRemoveDuplicates(TrackHistory history) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // handle binds this object and runs the UPDATE keyed on its id inside the transaction
            // opened above.
            this.__updateAdapterOfTrackHistory.handle(history);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        this.__db.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction and released in finally after it ends,
        // so the shared statement is handed back even when the delete throws.
        SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAll.acquire();
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public List<TrackHistory> getAllHistories() {
        // There is no ORDER BY, so rows come back in whatever order SQLite chooses. An empty table
        // gives an empty list, never null.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM history", 0);
        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = this.__db.query(_statement, null);
        try {
            // Column indexes are looked up by name once, and getColumnIndexOrThrow fails fast if
            // the result lacks a column.
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "event_id");
            int _cursorIndexOfJson = CursorUtil.getColumnIndexOrThrow(_cursor, "json");
            int _cursorIndexOfRemoveDuplicates = CursorUtil.getColumnIndexOrThrow(_cursor, "remove_duplicates");
            List<TrackHistory> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                TrackHistory _item = new TrackHistory();
                _item.id = _cursor.getInt(_cursorIndexOfId);
                _item.event_id = _cursor.getString(_cursorIndexOfEventId);
                _item.json = _cursor.getString(_cursorIndexOfJson);
                _item.remove_duplicates = _cursor.getString(_cursorIndexOfRemoveDuplicates);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public TrackHistory getIDResult(String remove_duplicates) {
        // A null argument is bound as NULL, and since "= NULL" is never true in SQL, such a call
        // returns null rather than rows whose remove_duplicates is null.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM history WHERE remove_duplicates = ?", 1);
        if (remove_duplicates == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, remove_duplicates);
        }
        this.__db.assertNotSuspendingTransaction();
        TrackHistory _result = null;
        Cursor _cursor = this.__db.query(_statement, null);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "event_id");
            int _cursorIndexOfJson = CursorUtil.getColumnIndexOrThrow(_cursor, "json");
            int _cursorIndexOfRemoveDuplicates = CursorUtil.getColumnIndexOrThrow(_cursor, "remove_duplicates");
            // Only the first matching row is read, and with no match the method returns null.
            if (_cursor.moveToFirst()) {
                _result = new TrackHistory();
                _result.id = _cursor.getInt(_cursorIndexOfId);
                _result.event_id = _cursor.getString(_cursorIndexOfEventId);
                _result.json = _cursor.getString(_cursorIndexOfJson);
                _result.remove_duplicates = _cursor.getString(_cursorIndexOfRemoveDuplicates);
            }
        } finally {
            _cursor.close();
            _statement.release();
        }
        return _result;
    }
}
