/*
 * Concrete IdentifyDatabase for Room. createOpenHelper wires a version-4 delegate that creates
 * both tables, drops them on destructive migration, forwards lifecycle events to registered
 * callbacks and checks an existing file's schema before use. createInvalidationTracker watches
 * app_info and dev_info. clearAllTables empties both in one transaction, and identifyInfoDao hands
 * out one lazily created DAO per database.
 */
package com.heytap.openid.database;

import androidx.room.util.DBUtil;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import androidx.room.util.TableInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

public final class IdentifyDatabase_Impl extends IdentifyDatabase {
  /**
   * Volatile so the double-checked creation in identifyInfoDao publishes a fully constructed DAO.
   */
  private volatile IdentifyInfoDao _identifyInfoDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 4 must match the target of MIGRATION_3_4. The first hash string passed below must
    // equal the one createAllTables writes into room_master_table, which RoomOpenHelper compares
    // against on open.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // packageName is the primary key, so at most one row per package exists and the DAO's
        // INSERT OR REPLACE overwrites it.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `app_info` (`packageName` TEXT NOT NULL, `licenceCode` TEXT, `createTime` INTEGER NOT NULL, `cacheValidity` INTEGER NOT NULL, `message` TEXT, PRIMARY KEY(`packageName`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_app_info_packageName` ON `app_info` (`packageName`)");
        // Every dev_info column is NOT NULL and only DUID is the key, so two users sharing one
        // DUID cannot both have rows.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `dev_info` (`licenceCode` TEXT NOT NULL, `userId` INTEGER NOT NULL, `DUID` TEXT NOT NULL, PRIMARY KEY(`DUID`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '092b331fd82fbae30d4ecce1abe54468')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs during destructive migration, which fallbackToDestructiveMigration enables; tables
        // are dropped before callbacks hear of it.
        _db.execSQL("DROP TABLE IF EXISTS `app_info`");
        _db.execSQL("DROP TABLE IF EXISTS `dev_info`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before the invalidation tracker is initialised on the same connection.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Column arguments are name, type, NOT NULL flag, primary key position, default value and
        // origin; packageName alone has position 1, making it the key.
        final HashMap<String, TableInfo.Column> _columnsAppInfo = new HashMap<String, TableInfo.Column>(5);
        _columnsAppInfo.put("packageName", new TableInfo.Column("packageName", "TEXT", true, 1, null, 1));
        _columnsAppInfo.put("licenceCode", new TableInfo.Column("licenceCode", "TEXT", false, 0, null, 1));
        _columnsAppInfo.put("createTime", new TableInfo.Column("createTime", "INTEGER", true, 0, null, 1));
        _columnsAppInfo.put("cacheValidity", new TableInfo.Column("cacheValidity", "INTEGER", true, 0, null, 1));
        // message must be nullable here to match the column added by MIGRATION_3_4.
        _columnsAppInfo.put("message", new TableInfo.Column("message", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysAppInfo = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesAppInfo = new HashSet<TableInfo.Index>(1);
        _indicesAppInfo.add(new TableInfo.Index("index_app_info_packageName", false, Arrays.asList("packageName")));
        final TableInfo _infoAppInfo = new TableInfo("app_info", _columnsAppInfo, _foreignKeysAppInfo, _indicesAppInfo);
        final TableInfo _existingAppInfo = TableInfo.read(_db, "app_info");
        // Any mismatch, for example a version-4 file lacking the message column, returns a failed
        // result with expected and found schemas, and Room refuses to open the database.
        if (! _infoAppInfo.equals(_existingAppInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "app_info(com.heytap.openid.database.AppIdentifyInfo).\n"
                  + " Expected:\n" + _infoAppInfo + "\n"
                  + " Found:\n" + _existingAppInfo);
        }
        final HashMap<String, TableInfo.Column> _columnsDevInfo = new HashMap<String, TableInfo.Column>(3);
        // Unlike app_info, licenceCode is NOT NULL in dev_info.
        _columnsDevInfo.put("licenceCode", new TableInfo.Column("licenceCode", "TEXT", true, 0, null, 1));
        _columnsDevInfo.put("userId", new TableInfo.Column("userId", "INTEGER", true, 0, null, 1));
        _columnsDevInfo.put("DUID", new TableInfo.Column("DUID", "TEXT", true, 1, null, 1));
        final HashSet _foreignKeysDevInfo = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesDevInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDevInfo = new TableInfo("dev_info", _columnsDevInfo, _foreignKeysDevInfo, _indicesDevInfo);
        final TableInfo _existingDevInfo = TableInfo.read(_db, "dev_info");
        if (! _infoDevInfo.equals(_existingDevInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "dev_info(com.heytap.openid.database.DeveloperIdentifyInfo).\n"
                  + " Expected:\n" + _infoDevInfo + "\n"
                  + " Found:\n" + _existingDevInfo);
        }
        // Both tables matched their expected shape.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "092b331fd82fbae30d4ecce1abe54468", "138af82adb9d07e7d62d5b6f9fa7a652");
    final Context _context = configuration.context;
    final String _name = configuration.name;
    // A null context is rejected before the SQLite helper configuration is built.
    if (_context == null) {
      throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(_context).name(_name).callback(_openCallback).build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    // No shadow or view tables; the tracker only needs the two real table names.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "app_info","dev_info");
  }

  @Override
  public void clearAllTables() {
    // The deletes below block, so calling from the main thread is rejected.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `app_info`");
      _db.execSQL("DELETE FROM `dev_info`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Checkpointing after the transaction ends, and vacuuming only when no outer transaction is
      // open, is required because VACUUM cannot run inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public IdentifyInfoDao identifyInfoDao() {
    // Fast path skips the lock once created; the second check inside the lock stops two threads
    // from each building a DAO.
    if (_identifyInfoDao != null) {
      return _identifyInfoDao;
    } else {
      synchronized(this) {
        if(_identifyInfoDao == null) {
          _identifyInfoDao = new IdentifyInfoDao_Impl(this);
        }
        return _identifyInfoDao;
      }
    }
  }
}
