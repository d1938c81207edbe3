/*
 * Implements OAIDStatusRecordDao over the oaid_status_record table of a Room database. Insert and
 * delete use statement adapters that bind pkgName and oaidStatus from an OAIDStatusRecord, and
 * deleteAll reuses one shared prepared statement. Each write runs in its own transaction, which
 * rolls back if the statement throws. Reads pass each cursor row straight to the record's
 * constructor and close the cursor and release the query in finally.
 */
package com.heytap.openid.oaidcontrolled.database;

import androidx.room.util.CursorUtil;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import androidx.sqlite.db.SupportSQLiteStatement;

public final class OAIDStatusRecordDao_Impl implements OAIDStatusRecordDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<OAIDStatusRecord> __insertionAdapterOfOAIDStatusRecord;

  private final EntityDeletionOrUpdateAdapter<OAIDStatusRecord> __deletionAdapterOfOAIDStatusRecord;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public OAIDStatusRecordDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOAIDStatusRecord = new EntityInsertionAdapter<OAIDStatusRecord>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means that a row colliding on a unique constraint is replaced instead of
        // making the batch fail.
        return "INSERT OR REPLACE INTO `oaid_status_record` (`pkgName`,`oaidStatus`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OAIDStatusRecord value) {
        final SupportSQLiteStatement program = stmt;
        if (value.getPkgName() == null) {
          program.bindNull(1);
        } else {
          program.bindString(1, value.getPkgName());
        }
        program.bindLong(2, value.getOaidStatus());
      }
    };
    this.__deletionAdapterOfOAIDStatusRecord = new EntityDeletionOrUpdateAdapter<OAIDStatusRecord>(__db) {
      @Override
      public String createQuery() {
        // Deletion matches on pkgName only, so the object's status is ignored, and a null pkgName
        // matches no row.
        return "DELETE FROM `oaid_status_record` WHERE `pkgName` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OAIDStatusRecord value) {
        final SupportSQLiteStatement program = stmt;
        if (value.getPkgName() == null) {
          program.bindNull(1);
        } else {
          program.bindString(1, value.getPkgName());
        }
      }
    };
    // SharedSQLiteStatement compiles the DELETE once and hands it out through acquire and release,
    // so repeated deleteAll calls reuse the same compiled statement.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM oaid_status_record";
        return _query;
      }
    };
  }

  @Override
  public void insertList(final List<OAIDStatusRecord> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The batch is one transaction: either every record is written, or, if one fails, none are.
      __insertionAdapterOfOAIDStatusRecord.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final OAIDStatusRecord oaidStatusRecord) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfOAIDStatusRecord.handle(oaidStatusRecord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction begins and released only after
    // endTransaction in finally, so it is handed back even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Removes every row of the table, and the count of removed rows is not used.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<OAIDStatusRecord> getAllOaidStatusRecord() {
    final String _sql = "SELECT * FROM oaid_status_record";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final int _cursorIndexOfPkgName = CursorUtil.getColumnIndexOrThrow(_cursor, "pkgName");
      final int _cursorIndexOfOaidStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "oaidStatus");
      final List<OAIDStatusRecord> _result = new ArrayList<OAIDStatusRecord>(_cursor.getCount());
      // Each row goes through the constructor rather than setters. An empty table gives an empty
      // list.
      while (_cursor.moveToNext()) {
        final OAIDStatusRecord _item;
        final String _tmpPkgName;
        _tmpPkgName = _cursor.getString(_cursorIndexOfPkgName);
        final int _tmpOaidStatus;
        _tmpOaidStatus = _cursor.getInt(_cursorIndexOfOaidStatus);
        _item = new OAIDStatusRecord(_tmpPkgName,_tmpOaidStatus);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public OAIDStatusRecord getOAIDStatusRecordByPkg(final String pkgName) {
    final String _sql = "SELECT * FROM oaid_status_record WHERE pkgName = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (pkgName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, pkgName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final int _cursorIndexOfPkgName = CursorUtil.getColumnIndexOrThrow(_cursor, "pkgName");
      final int _cursorIndexOfOaidStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "oaidStatus");
      final OAIDStatusRecord _result;
      // Only the first matching row is used. null comes back when none matches or when pkgName is
      // null.
      if (_cursor.moveToFirst()) {
        final String _tmpPkgName;
        _tmpPkgName = _cursor.getString(_cursorIndexOfPkgName);
        final int _tmpOaidStatus;
        _tmpOaidStatus = _cursor.getInt(_cursorIndexOfOaidStatus);
        _result = new OAIDStatusRecord(_tmpPkgName,_tmpOaidStatus);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
