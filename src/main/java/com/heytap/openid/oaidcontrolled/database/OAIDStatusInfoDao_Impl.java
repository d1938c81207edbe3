/*
 * Implements OAIDStatusInfoDao with SQL against the oaid_status_info table of a Room database. The
 * constructor builds three statement adapters (insert-or-replace, delete and update) whose bind
 * methods copy an OAIDStatusInfo into the placeholders. The write methods run those adapters
 * inside a transaction. The read methods acquire a pooled query, run it and map each cursor row
 * back into OAIDStatusInfo through its setters, then close the cursor and release the query in
 * finally. Every WHERE clause identifies a row by the pair packageName and userId.
 */
package com.heytap.openid.oaidcontrolled.database;

import androidx.room.util.CursorUtil;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import java.util.ArrayList;
import java.util.List;

import androidx.sqlite.db.SupportSQLiteStatement;

public final class OAIDStatusInfoDao_Impl implements OAIDStatusInfoDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<OAIDStatusInfo> __insertionAdapterOfOAIDStatusInfo;

  private final EntityDeletionOrUpdateAdapter<OAIDStatusInfo> __deletionAdapterOfOAIDStatusInfo;

  private final EntityDeletionOrUpdateAdapter<OAIDStatusInfo> __updateAdapterOfOAIDStatusInfo;

  public OAIDStatusInfoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOAIDStatusInfo = new EntityInsertionAdapter<OAIDStatusInfo>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means that when an insert collides with an existing row on a unique
        // constraint, that row is deleted and the new one is written instead of the insert
        // failing.
        return "INSERT OR REPLACE INTO `oaid_status_info` (`packageName`,`userId`,`oaidStatusByUser`,`oaidStatusByCloud`,`hasAcquiredOaid`,`oaidDialogLimit`,`oaidRiskStatus`,`oaidStatusECM`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OAIDStatusInfo value) {
        final SupportSQLiteStatement program = stmt;
        // A null package name is bound as SQL NULL, because bindString rejects null.
        if (value.getPackageName() == null) {
          program.bindNull(1);
        } else {
          program.bindString(1, value.getPackageName());
        }
        // Placeholder indexes start at 1 and follow the order of the INSERT column list, so
        // changing that list means renumbering these binds.
        program.bindLong(2, value.getUserId());
        program.bindLong(3, value.getOaidStatusByUser());
        program.bindLong(4, value.getOaidStatusByCloud());
        program.bindLong(5, value.getHasAcquiredOaid());
        program.bindLong(6, value.getOaidDialogLimit());
        program.bindLong(7, value.getOaidRiskStatus());
        program.bindLong(8, value.getOaidStatusECM());
      }
    };
    this.__deletionAdapterOfOAIDStatusInfo = new EntityDeletionOrUpdateAdapter<OAIDStatusInfo>(__db) {
      @Override
      public String createQuery() {
        // With a null packageName the condition packageName = NULL is never true in SQL, so
        // deleting such an object removes no row.
        return "DELETE FROM `oaid_status_info` WHERE `packageName` = ? AND `userId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OAIDStatusInfo value) {
        final SupportSQLiteStatement program = stmt;
        if (value.getPackageName() == null) {
          program.bindNull(1);
        } else {
          program.bindString(1, value.getPackageName());
        }
        program.bindLong(2, value.getUserId());
      }
    };
    this.__updateAdapterOfOAIDStatusInfo = new EntityDeletionOrUpdateAdapter<OAIDStatusInfo>(__db) {
      @Override
      public String createQuery() {
        // The SET values and the WHERE key both come from the same object. Update can therefore
        // rewrite the other columns but never move a row to a new packageName or userId, and an
        // object whose key matches no row changes nothing. OR ABORT makes a constraint conflict
        // throw, which rolls back the surrounding transaction.
        return "UPDATE OR ABORT `oaid_status_info` SET `packageName` = ?,`userId` = ?,`oaidStatusByUser` = ?,`oaidStatusByCloud` = ?,`hasAcquiredOaid` = ?,`oaidDialogLimit` = ?,`oaidRiskStatus` = ?,`oaidStatusECM` = ? WHERE `packageName` = ? AND `userId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OAIDStatusInfo value) {
        final SupportSQLiteStatement program = stmt;
        if (value.getPackageName() == null) {
          program.bindNull(1);
        } else {
          program.bindString(1, value.getPackageName());
        }
        program.bindLong(2, value.getUserId());
        program.bindLong(3, value.getOaidStatusByUser());
        program.bindLong(4, value.getOaidStatusByCloud());
        program.bindLong(5, value.getHasAcquiredOaid());
        program.bindLong(6, value.getOaidDialogLimit());
        program.bindLong(7, value.getOaidRiskStatus());
        program.bindLong(8, value.getOaidStatusECM());
        // Placeholders 9 and 10 are the WHERE key, bound again from the same getters as 1 and 2.
        if (value.getPackageName() == null) {
          program.bindNull(9);
        } else {
          program.bindString(9, value.getPackageName());
        }
        program.bindLong(10, value.getUserId());
      }
    };
  }

  @Override
  public void insert(final OAIDStatusInfo oaidStatusInfo) {
    // Room check that throws when this blocking call is made from inside a suspending coroutine
    // transaction.
    __db.assertNotSuspendingTransaction();
    // The write sits between beginTransaction and endTransaction, and endTransaction runs in
    // finally. If the adapter throws, setTransactionSuccessful is skipped and endTransaction rolls
    // the write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfOAIDStatusInfo.insert(oaidStatusInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertList(final List<OAIDStatusInfo> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is written in one transaction, so a failure on any element undoes the rows
      // already written from that list.
      __insertionAdapterOfOAIDStatusInfo.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final OAIDStatusInfo oaidStatusInfo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of affected rows, which is discarded here.
      __deletionAdapterOfOAIDStatusInfo.handle(oaidStatusInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final OAIDStatusInfo oaidStatusInfo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfOAIDStatusInfo.handle(oaidStatusInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateList(final List<OAIDStatusInfo> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the update once for each element inside the single transaction, so the
      // batch commits or rolls back as a whole.
      __updateAdapterOfOAIDStatusInfo.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<OAIDStatusInfo> getAllOAIDStatusInfoByUserId(final int userId) {
    final String _sql = "SELECT * FROM oaid_status_info WHERE userId = ?";
    // acquire takes a pooled query sized for one bind argument. The release in finally returns it
    // to the pool after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      // Column indexes are looked up by name, so SELECT * works whatever the table's column order.
      // A missing column, such as oaidStatusECM in a table that has not been migrated, throws
      // here.
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfOaidStatusByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "oaidStatusByUser");
      final int _cursorIndexOfOaidStatusByCloud = CursorUtil.getColumnIndexOrThrow(_cursor, "oaidStatusByCloud");
      final int _cursorIndexOfHasAcquiredOaid = CursorUtil.getColumnIndexOrThrow(_cursor, "hasAcquiredOaid");
      final int _cursorIndexOfOaidDialogLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "oaidDialogLimit");
      final int _cursorIndexOfOaidRiskStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "oaidRiskStatus");
      final int _cursorIndexOfOaidStatusECM = CursorUtil.getColumnIndexOrThrow(_cursor, "oaidStatusECM");
      // getCount presizes the list. A user id with no rows gives an empty list, not null.
      final List<OAIDStatusInfo> _result = new ArrayList<OAIDStatusInfo>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OAIDStatusInfo _item;
        _item = new OAIDStatusInfo();
        final String _tmpPackageName;
        _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        _item.setPackageName(_tmpPackageName);
        final int _tmpUserId;
        _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
        _item.setUserId(_tmpUserId);
        final int _tmpOaidStatusByUser;
        _tmpOaidStatusByUser = _cursor.getInt(_cursorIndexOfOaidStatusByUser);
        _item.setOaidStatusByUser(_tmpOaidStatusByUser);
        final int _tmpOaidStatusByCloud;
        _tmpOaidStatusByCloud = _cursor.getInt(_cursorIndexOfOaidStatusByCloud);
        _item.setOaidStatusByCloud(_tmpOaidStatusByCloud);
        final int _tmpHasAcquiredOaid;
        _tmpHasAcquiredOaid = _cursor.getInt(_cursorIndexOfHasAcquiredOaid);
        _item.setHasAcquiredOaid(_tmpHasAcquiredOaid);
        final int _tmpOaidDialogLimit;
        _tmpOaidDialogLimit = _cursor.getInt(_cursorIndexOfOaidDialogLimit);
        _item.setOaidDialogLimit(_tmpOaidDialogLimit);
        final int _tmpOaidRiskStatus;
        _tmpOaidRiskStatus = _cursor.getInt(_cursorIndexOfOaidRiskStatus);
        _item.setOaidRiskStatus(_tmpOaidRiskStatus);
        final int _tmpOaidStatusECM;
        _tmpOaidStatusECM = _cursor.getInt(_cursorIndexOfOaidStatusECM);
        _item.setOaidStatusECM(_tmpOaidStatusECM);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Integer> getAllDistinctUserIds() {
    // DISTINCT returns each user id once, and there is no ORDER BY, so the order is not fixed.
    final String _sql = "SELECT DISTINCT userId FROM oaid_status_info";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Integer _item;
        // A NULL userId cell becomes a null element in the list rather than being skipped.
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getInt(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public OAIDStatusInfo getOAIDStatusInfoByPkgAndUserId(final String packageName, final int userId) {
    // Only the first matching row is read. null is returned when nothing matches, which always
    // happens for a null packageName because packageName = NULL is never true.
    final String _sql = "SELECT * FROM oaid_status_info WHERE packageName = ? AND userId= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (packageName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packageName);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, userId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfOaidStatusByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "oaidStatusByUser");
      final int _cursorIndexOfOaidStatusByCloud = CursorUtil.getColumnIndexOrThrow(_cursor, "oaidStatusByCloud");
      final int _cursorIndexOfHasAcquiredOaid = CursorUtil.getColumnIndexOrThrow(_cursor, "hasAcquiredOaid");
      final int _cursorIndexOfOaidDialogLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "oaidDialogLimit");
      final int _cursorIndexOfOaidRiskStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "oaidRiskStatus");
      final int _cursorIndexOfOaidStatusECM = CursorUtil.getColumnIndexOrThrow(_cursor, "oaidStatusECM");
      final OAIDStatusInfo _result;
      if (_cursor.moveToFirst()) {
        _result = new OAIDStatusInfo();
        final String _tmpPackageName;
        _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        _result.setPackageName(_tmpPackageName);
        final int _tmpUserId;
        _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
        _result.setUserId(_tmpUserId);
        final int _tmpOaidStatusByUser;
        _tmpOaidStatusByUser = _cursor.getInt(_cursorIndexOfOaidStatusByUser);
        _result.setOaidStatusByUser(_tmpOaidStatusByUser);
        final int _tmpOaidStatusByCloud;
        _tmpOaidStatusByCloud = _cursor.getInt(_cursorIndexOfOaidStatusByCloud);
        _result.setOaidStatusByCloud(_tmpOaidStatusByCloud);
        final int _tmpHasAcquiredOaid;
        _tmpHasAcquiredOaid = _cursor.getInt(_cursorIndexOfHasAcquiredOaid);
        _result.setHasAcquiredOaid(_tmpHasAcquiredOaid);
        final int _tmpOaidDialogLimit;
        _tmpOaidDialogLimit = _cursor.getInt(_cursorIndexOfOaidDialogLimit);
        _result.setOaidDialogLimit(_tmpOaidDialogLimit);
        final int _tmpOaidRiskStatus;
        _tmpOaidRiskStatus = _cursor.getInt(_cursorIndexOfOaidRiskStatus);
        _result.setOaidRiskStatus(_tmpOaidRiskStatus);
        final int _tmpOaidStatusECM;
        _tmpOaidStatusECM = _cursor.getInt(_cursorIndexOfOaidStatusECM);
        _result.setOaidStatusECM(_tmpOaidStatusECM);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getOAIDDialogLimitByPkgAndUserId(final String packageName, final int userId) {
    final String _sql = "SELECT oaidDialogLimit FROM oaid_status_info WHERE packageName = ? AND userId= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (packageName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packageName);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, userId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final int _result;
      // When no row matches, the result is 0, so a caller cannot tell a missing row from a stored
      // limit of 0.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
