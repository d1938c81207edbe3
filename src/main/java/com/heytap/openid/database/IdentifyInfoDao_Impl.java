/*
 * Implements IdentifyInfoDao on a RoomDatabase. The constructor builds six statement adapters, an
 * insert, a delete and an update for each entity, all sharing the same database. Each write method
 * runs its adapter inside its own transaction. Each query acquires a pooled RoomSQLiteQuery, binds
 * arguments, copies cursor rows into entity objects through their setters and, in a finally block,
 * closes the cursor and releases the statement. Single-row lookups return null when nothing
 * matches, and list lookups return an empty list.
 */
package com.heytap.openid.database;

import androidx.room.util.CursorUtil;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class IdentifyInfoDao_Impl implements IdentifyInfoDao {
  /**
   * Used for transactions and queries here and passed to every adapter so they compile statements
   * on the same database.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfAppIdentifyInfo;

  private final EntityInsertionAdapter __insertionAdapterOfDeveloperIdentifyInfo;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfAppIdentifyInfo;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfDeveloperIdentifyInfo;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfAppIdentifyInfo;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfDeveloperIdentifyInfo;

  public IdentifyInfoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAppIdentifyInfo = new EntityInsertionAdapter<AppIdentifyInfo>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE replaces the whole row when the packageName already exists, e.g.
        // re-inserting a package with a new licence code also overwrites its createTime,
        // cacheValidity and message.
        return "INSERT OR REPLACE INTO `app_info` (`packageName`,`licenceCode`,`createTime`,`cacheValidity`,`message`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppIdentifyInfo value) {
        // A null packageName binds NULL into the NOT NULL key column, which has no default, so
        // SQLite aborts that insert.
        if (value.getPackageName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPackageName());
        }
        if (value.getLicenceCode() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getLicenceCode());
        }
        // Primitive long fields are bound directly and are never NULL, as their NOT NULL columns
        // require.
        stmt.bindLong(3, value.getCreateTime());
        stmt.bindLong(4, value.getCacheValidity());
        // message is nullable, so a null value is stored as NULL.
        if (value.getMessage() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getMessage());
        }
      }
    };
    this.__insertionAdapterOfDeveloperIdentifyInfo = new EntityInsertionAdapter<DeveloperIdentifyInfo>(__db) {
      @Override
      public String createQuery() {
        // Replacement is keyed by DUID, so inserting an existing DUID with another userId or
        // licence code overwrites that row.
        return "INSERT OR REPLACE INTO `dev_info` (`licenceCode`,`userId`,`DUID`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeveloperIdentifyInfo value) {
        // The entity defaults licenceCode to an empty string, so NULL is bound only after an
        // explicit setLicenceCode(null), and the NOT NULL column then aborts the insert.
        if (value.getLicenceCode() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getLicenceCode());
        }
        stmt.bindLong(2, value.getUserId());
        if (value.getDUID() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDUID());
        }
      }
    };
    this.__deletionAdapterOfAppIdentifyInfo = new EntityDeletionOrUpdateAdapter<AppIdentifyInfo>(__db) {
      @Override
      public String createQuery() {
        // Deletion matches on the primary key only; the other fields of the passed object are
        // ignored.
        return "DELETE FROM `app_info` WHERE `packageName` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppIdentifyInfo value) {
        // A NULL argument makes "packageName = ?" match nothing, so such a delete removes zero
        // rows.
        if (value.getPackageName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPackageName());
        }
      }
    };
    this.__deletionAdapterOfDeveloperIdentifyInfo = new EntityDeletionOrUpdateAdapter<DeveloperIdentifyInfo>(__db) {
      @Override
      public String createQuery() {
        // Only the DUID decides which row goes, whatever licenceCode and userId the object
        // carries.
        return "DELETE FROM `dev_info` WHERE `DUID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeveloperIdentifyInfo value) {
        if (value.getDUID() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getDUID());
        }
      }
    };
    this.__updateAdapterOfAppIdentifyInfo = new EntityDeletionOrUpdateAdapter<AppIdentifyInfo>(__db) {
      @Override
      public String createQuery() {
        // The WHERE clause uses the object's own packageName, so update cannot change a row's key.
        // It only rewrites the other columns of an existing row and does nothing if no row has
        // that key.
        return "UPDATE OR ABORT `app_info` SET `packageName` = ?,`licenceCode` = ?,`createTime` = ?,`cacheValidity` = ?,`message` = ? WHERE `packageName` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppIdentifyInfo value) {
        if (value.getPackageName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPackageName());
        }
        if (value.getLicenceCode() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getLicenceCode());
        }
        stmt.bindLong(3, value.getCreateTime());
        stmt.bindLong(4, value.getCacheValidity());
        if (value.getMessage() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getMessage());
        }
        // Argument 6 repeats the packageName as the WHERE key.
        if (value.getPackageName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getPackageName());
        }
      }
    };
    this.__updateAdapterOfDeveloperIdentifyInfo = new EntityDeletionOrUpdateAdapter<DeveloperIdentifyInfo>(__db) {
      @Override
      public String createQuery() {
        // As with app_info, the DUID is both the SET value and the WHERE key, so a row's DUID
        // never changes through update.
        return "UPDATE OR ABORT `dev_info` SET `licenceCode` = ?,`userId` = ?,`DUID` = ? WHERE `DUID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeveloperIdentifyInfo value) {
        if (value.getLicenceCode() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getLicenceCode());
        }
        stmt.bindLong(2, value.getUserId());
        if (value.getDUID() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDUID());
        }
        // Argument 4 is the WHERE key, the same DUID bound as argument 3.
        if (value.getDUID() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDUID());
        }
      }
    };
  }

  @Override
  public void insert(AppIdentifyInfo identifyInfo) {
    // Each write gets its own transaction. If the adapter throws, for example on a constraint
    // failure, setTransactionSuccessful is skipped and endTransaction rolls the change back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAppIdentifyInfo.insert(identifyInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(DeveloperIdentifyInfo info) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDeveloperIdentifyInfo.insert(info);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(AppIdentifyInfo identifyInfo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The deleted-row count returned by handle is discarded, so deleting an absent row is
      // silent.
      __deletionAdapterOfAppIdentifyInfo.handle(identifyInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(DeveloperIdentifyInfo info) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfDeveloperIdentifyInfo.handle(info);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(AppIdentifyInfo identifyInfo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Updating a packageName with no stored row changes nothing and raises no error.
      __updateAdapterOfAppIdentifyInfo.handle(identifyInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(DeveloperIdentifyInfo info) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfDeveloperIdentifyInfo.handle(info);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public DeveloperIdentifyInfo getDeveloperInfoByLicenceCode(String licenceCode, int userId) {
    // Both licence code and user id must match; a null licenceCode binds NULL, which "=" never
    // matches, so the result is null.
    final String _sql = "SELECT * FROM dev_info WHERE licenceCode = ? AND userId= ?";
    // The statement is taken from Room's pool with two argument slots and must be released in the
    // finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (licenceCode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, licenceCode);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, userId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      // Column lookups throw if the result set lacks a column, for example against an unexpected
      // schema.
      final int _cursorIndexOfLicenceCode = CursorUtil.getColumnIndexOrThrow(_cursor, "licenceCode");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfDUID = CursorUtil.getColumnIndexOrThrow(_cursor, "DUID");
      final DeveloperIdentifyInfo _result;
      // Only the first row is read, so if several DUIDs share this licence code and user id,
      // whichever SQLite returns first wins.
      if(_cursor.moveToFirst()) {
        _result = new DeveloperIdentifyInfo();
        final String _tmpLicenceCode;
        _tmpLicenceCode = _cursor.getString(_cursorIndexOfLicenceCode);
        _result.setLicenceCode(_tmpLicenceCode);
        final int _tmpUserId;
        _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
        _result.setUserId(_tmpUserId);
        final String _tmpDUID;
        _tmpDUID = _cursor.getString(_cursorIndexOfDUID);
        _result.setDUID(_tmpDUID);
      } else {
        // No matching row yields null, not an empty object.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the statement goes back to the pool, on both the normal and
      // the exception path.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<AppIdentifyInfo> getAllIdentifyInfoByLicenceCode(String licenceCode) {
    // Returns every app row for the licence code; none matching, or a null argument, gives an
    // empty list.
    final String _sql = "SELECT * FROM app_info WHERE licenceCode = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (licenceCode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, licenceCode);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
      final int _cursorIndexOfLicenceCode = CursorUtil.getColumnIndexOrThrow(_cursor, "licenceCode");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfCacheValidity = CursorUtil.getColumnIndexOrThrow(_cursor, "cacheValidity");
      final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
      // Pre-sized from the cursor's row count, which is the final list size.
      final List<AppIdentifyInfo> _result = new ArrayList<AppIdentifyInfo>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits every row once.
      while(_cursor.moveToNext()) {
        final AppIdentifyInfo _item;
        _item = new AppIdentifyInfo();
        final String _tmpPackageName;
        _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        _item.setPackageName(_tmpPackageName);
        final String _tmpLicenceCode;
        _tmpLicenceCode = _cursor.getString(_cursorIndexOfLicenceCode);
        _item.setLicenceCode(_tmpLicenceCode);
        final long _tmpCreateTime;
        _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.setCreateTime(_tmpCreateTime);
        final long _tmpCacheValidity;
        _tmpCacheValidity = _cursor.getLong(_cursorIndexOfCacheValidity);
        _item.setCacheValidity(_tmpCacheValidity);
        final String _tmpMessage;
        // Rows that existed before MIGRATION_3_4 have NULL here, so message may be null.
        _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        _item.setMessage(_tmpMessage);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public AppIdentifyInfo getAppInfoByPackageName(String packageName) {
    // packageName is the primary key, so at most one row can match.
    final String _sql = "SELECT * FROM app_info WHERE packageName = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (packageName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packageName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
      final int _cursorIndexOfLicenceCode = CursorUtil.getColumnIndexOrThrow(_cursor, "licenceCode");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfCacheValidity = CursorUtil.getColumnIndexOrThrow(_cursor, "cacheValidity");
      final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
      final AppIdentifyInfo _result;
      // Missing package returns null.
      if(_cursor.moveToFirst()) {
        _result = new AppIdentifyInfo();
        final String _tmpPackageName;
        _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        _result.setPackageName(_tmpPackageName);
        final String _tmpLicenceCode;
        _tmpLicenceCode = _cursor.getString(_cursorIndexOfLicenceCode);
        _result.setLicenceCode(_tmpLicenceCode);
        final long _tmpCreateTime;
        _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _result.setCreateTime(_tmpCreateTime);
        final long _tmpCacheValidity;
        _tmpCacheValidity = _cursor.getLong(_cursorIndexOfCacheValidity);
        _result.setCacheValidity(_tmpCacheValidity);
        final String _tmpMessage;
        _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        _result.setMessage(_tmpMessage);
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
  public List<DeveloperIdentifyInfo> getALLDeveloperInfoByLicenceCode(String licenceCode) {
    // Returns developer rows for the licence code across every user id, or an empty list when none
    // match.
    final String _sql = "SELECT * FROM dev_info WHERE licenceCode = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (licenceCode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, licenceCode);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final int _cursorIndexOfLicenceCode = CursorUtil.getColumnIndexOrThrow(_cursor, "licenceCode");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfDUID = CursorUtil.getColumnIndexOrThrow(_cursor, "DUID");
      // Sized to the row count before iterating.
      final List<DeveloperIdentifyInfo> _result = new ArrayList<DeveloperIdentifyInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DeveloperIdentifyInfo _item;
        _item = new DeveloperIdentifyInfo();
        final String _tmpLicenceCode;
        _tmpLicenceCode = _cursor.getString(_cursorIndexOfLicenceCode);
        _item.setLicenceCode(_tmpLicenceCode);
        final int _tmpUserId;
        // userId is a NOT NULL INTEGER column, so getInt never meets NULL here.
        _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
        _item.setUserId(_tmpUserId);
        final String _tmpDUID;
        _tmpDUID = _cursor.getString(_cursorIndexOfDUID);
        _item.setDUID(_tmpDUID);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
