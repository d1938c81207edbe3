/*
 * Implements AppInfoDao over a RoomDatabase using four statements built once in the constructor:
 * insert, delete by key, update by key and delete-all. Each write runs in a transaction that is
 * marked successful only after its statement returns, so endTransaction in finally commits on
 * success and rolls back on any exception. Single-row reads map the first cursor row into a new
 * AppInfo or return null. The list insert, list update and full read are wrapped in Single or
 * Completable, so their SQL runs on each subscription, on the subscribing thread.
 */
package com.heytap.osec.kms.service.whitelist.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.CursorUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class AppInfoDao_Impl implements AppInfoDao {
  private final RoomDatabase __db;

  /**
   * Shared INSERT statement; bind fills the eight columns in table order from one AppInfo.
   */
  private final EntityInsertionAdapter<AppInfo> __insertionAdapterOfAppInfo;

  /**
   * DELETE keyed on packageName and signature; only those two fields of the passed AppInfo are
   * read.
   */
  private final EntityDeletionOrUpdateAdapter<AppInfo> __deletionAdapterOfAppInfo;

  /**
   * UPDATE keyed on the same two fields; it binds ten values, the eight columns and then the key
   * again.
   */
  private final EntityDeletionOrUpdateAdapter<AppInfo> __updateAdapterOfAppInfo;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public AppInfoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAppInfo = new EntityInsertionAdapter<AppInfo>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT: inserting a row whose packageName and signature pair already exists fails with
        // a constraint error instead of replacing the row.
        return "INSERT OR ABORT INTO `app_info` (`packageName`,`signature`,`appId`,`secLevel`,`version`,`listSignature`,`iv`,`eAppKey`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement binder, AppInfo value) {
        // Each nullable string field binds SQL NULL when it is null, because bindString does not
        // accept a null value.
        if (value.packageName == null) {
          binder.bindNull(1);
        } else {
          binder.bindString(1, value.packageName);
        }
        if (value.signature == null) {
          binder.bindNull(2);
        } else {
          binder.bindString(2, value.signature);
        }
        if (value.appId == null) {
          binder.bindNull(3);
        } else {
          binder.bindString(3, value.appId);
        }
        // secLevel and version are primitives, so they are always bound as integers; the int is
        // widened to long.
        binder.bindLong(4, value.secLevel);
        binder.bindLong(5, value.version);
        if (value.listSignature == null) {
          binder.bindNull(6);
        } else {
          binder.bindString(6, value.listSignature);
        }
        if (value.iv == null) {
          binder.bindNull(7);
        } else {
          binder.bindString(7, value.iv);
        }
        if (value.eAppKey == null) {
          binder.bindNull(8);
        } else {
          binder.bindString(8, value.eAppKey);
        }
      }
    };
    this.__deletionAdapterOfAppInfo = new EntityDeletionOrUpdateAdapter<AppInfo>(__db) {
      @Override
      public String createQuery() {
        // A row matches only when both key parts are equal, so an AppInfo that differs from the
        // stored row in either part deletes nothing and raises no error.
        return "DELETE FROM `app_info` WHERE `packageName` = ? AND `signature` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement binder, AppInfo value) {
        if (value.packageName == null) {
          binder.bindNull(1);
        } else {
          binder.bindString(1, value.packageName);
        }
        if (value.signature == null) {
          binder.bindNull(2);
        } else {
          binder.bindString(2, value.signature);
        }
      }
    };
    this.__updateAdapterOfAppInfo = new EntityDeletionOrUpdateAdapter<AppInfo>(__db) {
      @Override
      public String createQuery() {
        // Positions 1 to 8 are the new values, and 9 and 10 are the WHERE key. Both sets come from
        // the same object, so an update can change only the six non-key columns: an AppInfo with
        // packageName "a" and signature "s" rewrites appId and the rest on row (a, s) only.
        return "UPDATE OR ABORT `app_info` SET `packageName` = ?,`signature` = ?,`appId` = ?,`secLevel` = ?,`version` = ?,`listSignature` = ?,`iv` = ?,`eAppKey` = ? WHERE `packageName` = ? AND `signature` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement binder, AppInfo value) {
        if (value.packageName == null) {
          binder.bindNull(1);
        } else {
          binder.bindString(1, value.packageName);
        }
        if (value.signature == null) {
          binder.bindNull(2);
        } else {
          binder.bindString(2, value.signature);
        }
        if (value.appId == null) {
          binder.bindNull(3);
        } else {
          binder.bindString(3, value.appId);
        }
        binder.bindLong(4, value.secLevel);
        binder.bindLong(5, value.version);
        if (value.listSignature == null) {
          binder.bindNull(6);
        } else {
          binder.bindString(6, value.listSignature);
        }
        if (value.iv == null) {
          binder.bindNull(7);
        } else {
          binder.bindString(7, value.iv);
        }
        if (value.eAppKey == null) {
          binder.bindNull(8);
        } else {
          binder.bindString(8, value.eAppKey);
        }
        // The key is bound again for the WHERE clause; a null key part binds NULL, and packageName
        // = NULL is never true in SQL, so nothing is updated.
        if (value.packageName == null) {
          binder.bindNull(9);
        } else {
          binder.bindString(9, value.packageName);
        }
        if (value.signature == null) {
          binder.bindNull(10);
        } else {
          binder.bindString(10, value.signature);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "delete from app_info";
      }
    };
  }

  @Override
  public void delete(final AppInfo appInfo) {
    // Room's check that throws when this blocking call is made from within a suspending
    // transaction on this thread.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the DELETE once for this entity; the affected-row count it returns is not
      // used.
      __deletionAdapterOfAppInfo.handle(appInfo);
      // Marked only after the delete returns; if the delete throws, endTransaction in finally
      // rolls it back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<AppInfo> appInfoList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All deletes share one transaction, so an exception part way through also undoes the
      // deletes already done.
      __deletionAdapterOfAppInfo.handleMultiple(appInfoList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released after it ends, so the next call can reuse the
    // shared compiled statement.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void insert(final AppInfo appInfo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A duplicate key throws because of OR ABORT; the exception skips setTransactionSuccessful,
      // so nothing is committed.
      __insertionAdapterOfAppInfo.insert(appInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Single<List<Long>> insert(final List<AppInfo> appInfoList) {
    // Nothing runs until subscription, and each subscription inserts the list again; after a
    // successful first run, a second run hits the same keys and fails.
    return Single.fromCallable(new Callable<List<Long>>() {
      @Override
      public List<Long> call() throws Exception {
        __db.beginTransaction();
        try {
          // Returns the new rowids in list order; one duplicate key throws, and because the
          // transaction is never marked successful, every row of the batch is rolled back.
          java.util.List<java.lang.Long> _result = __insertionAdapterOfAppInfo.insertAndReturnIdsList(appInfoList);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  @Override
  public void update(final AppInfo appInfo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of changed rows, which is dropped; a key with no stored row
      // changes nothing and does not throw.
      __updateAdapterOfAppInfo.handle(appInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Completable update(final List<AppInfo> appInfoList) {
    // Deferred like the list insert: the updates run only on subscription, all in one transaction,
    // and the Completable completes once they commit.
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfAppInfo.handleMultiple(appInfoList);
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  @Override
  public Single<List<AppInfo>> getAllAppInfo() {
    // Acquired once, when the Single is built, and reused by every subscription of that Single.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM app_info", 0);
    return Single.fromCallable(new Callable<List<AppInfo>>() {
      @Override
      public List<AppInfo> call() throws Exception {
        // Runs the query with no cancellation signal and outside any transaction.
        final Cursor _cursor = __db.query(_statement, null);
        try {
          // Column indexes are looked up by name once per query; a missing column throws
          // IllegalArgumentException before any row is read.
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "signature");
          final int _cursorIndexOfAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "appId");
          final int _cursorIndexOfSecLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "secLevel");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfListSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "listSignature");
          final int _cursorIndexOfIv = CursorUtil.getColumnIndexOrThrow(_cursor, "iv");
          final int _cursorIndexOfEAppKey = CursorUtil.getColumnIndexOrThrow(_cursor, "eAppKey");
          // Sized to the row count so the list does not grow while it fills; an empty table yields
          // an empty list, never null.
          final List<AppInfo> _result = new ArrayList<AppInfo>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final AppInfo _item;
            _item = new AppInfo();
            // getString returns null for a NULL cell, so nullable fields come back as null.
            _item.packageName = _cursor.getString(_cursorIndexOfPackageName);
            _item.signature = _cursor.getString(_cursorIndexOfSignature);
            _item.appId = _cursor.getString(_cursorIndexOfAppId);
            _item.secLevel = _cursor.getInt(_cursorIndexOfSecLevel);
            _item.version = _cursor.getLong(_cursorIndexOfVersion);
            _item.listSignature = _cursor.getString(_cursorIndexOfListSignature);
            _item.iv = _cursor.getString(_cursorIndexOfIv);
            _item.eAppKey = _cursor.getString(_cursorIndexOfEAppKey);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Runs when the callable is garbage collected, not after each subscription, so the pooled
      // query stays held for every rerun of this Single.
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public AppInfo getAppInfoByPackageName(final String packageName, final String signature) {
    // packageName and signature are the full primary key, so at most one row matches non-null
    // arguments.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM app_info WHERE packageName = ? AND signature = ?", 2);
    // A null argument binds NULL, and column = NULL is never true in SQL, so the method then
    // returns null.
    if (packageName == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, packageName);
    }
    if (signature == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindString(2, signature);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
      final int _cursorIndexOfSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "signature");
      final int _cursorIndexOfAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "appId");
      final int _cursorIndexOfSecLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "secLevel");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfListSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "listSignature");
      final int _cursorIndexOfIv = CursorUtil.getColumnIndexOrThrow(_cursor, "iv");
      final int _cursorIndexOfEAppKey = CursorUtil.getColumnIndexOrThrow(_cursor, "eAppKey");
      final AppInfo _result;
      // moveToFirst is false when nothing matches, which yields null; callers must check for it.
      if(_cursor.moveToFirst()) {
        _result = new AppInfo();
        _result.packageName = _cursor.getString(_cursorIndexOfPackageName);
        _result.signature = _cursor.getString(_cursorIndexOfSignature);
        _result.appId = _cursor.getString(_cursorIndexOfAppId);
        _result.secLevel = _cursor.getInt(_cursorIndexOfSecLevel);
        _result.version = _cursor.getLong(_cursorIndexOfVersion);
        _result.listSignature = _cursor.getString(_cursorIndexOfListSignature);
        _result.iv = _cursor.getString(_cursorIndexOfIv);
        _result.eAppKey = _cursor.getString(_cursorIndexOfEAppKey);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Both are freed on every path: the cursor is closed and the pooled query is returned for
      // reuse.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public AppInfo getAppKeyByPkgNameAndSignature(final String packageName, final String signature) {
    // Runs the same query as getAppInfoByPackageName and returns the whole row; the same null and
    // single-match rules apply.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM app_info WHERE packageName = ? AND signature = ?", 2);
    if (packageName == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, packageName);
    }
    if (signature == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindString(2, signature);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
      final int _cursorIndexOfSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "signature");
      final int _cursorIndexOfAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "appId");
      final int _cursorIndexOfSecLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "secLevel");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfListSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "listSignature");
      final int _cursorIndexOfIv = CursorUtil.getColumnIndexOrThrow(_cursor, "iv");
      final int _cursorIndexOfEAppKey = CursorUtil.getColumnIndexOrThrow(_cursor, "eAppKey");
      final AppInfo _result;
      if(_cursor.moveToFirst()) {
        _result = new AppInfo();
        _result.packageName = _cursor.getString(_cursorIndexOfPackageName);
        _result.signature = _cursor.getString(_cursorIndexOfSignature);
        _result.appId = _cursor.getString(_cursorIndexOfAppId);
        _result.secLevel = _cursor.getInt(_cursorIndexOfSecLevel);
        _result.version = _cursor.getLong(_cursorIndexOfVersion);
        _result.listSignature = _cursor.getString(_cursorIndexOfListSignature);
        _result.iv = _cursor.getString(_cursorIndexOfIv);
        _result.eAppKey = _cursor.getString(_cursorIndexOfEAppKey);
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
  public int getItemCount() {
    // count(packageName) counts rows whose packageName is not NULL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT count(packageName) FROM app_info", 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final int _result;
      // An aggregate with no GROUP BY returns one row even on an empty table, where that row holds
      // 0.
      if(_cursor.moveToFirst()) {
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
