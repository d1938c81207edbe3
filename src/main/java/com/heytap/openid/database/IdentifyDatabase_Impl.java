package com.heytap.openid.database;

import a0.g_2;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import e.e0_2;

import j0.d_2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import app.codec.a_2;

import l0.b_2;
import l0.e_2;

/**
 * Schema version 4 with the tables app_info and dev_info. The DAO is created on first use.
 */
public final class IdentifyDatabase_Impl extends IdentifyDatabase {
  private volatile IdentifyInfoDao _identifyInfoDao;

  @Override
  public k0.b_2 createOpenHelper(DatabaseConfiguration configuration) {
    // The version given to the delegate and the hash stored in room_master_table must change
    // together with any table definition. Otherwise opening an existing file fails the identity
    // check.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(a_2 _db) {
        final b_2 _frameworkDb = (b_2) _db;
        // packageName is the primary key; createTime and cacheValidity may not be null.
        _frameworkDb.n("CREATE TABLE IF NOT EXISTS `app_info` (`packageName` TEXT NOT NULL, `licenceCode` TEXT, `createTime` INTEGER NOT NULL, `cacheValidity` INTEGER NOT NULL, `message` TEXT, PRIMARY KEY(`packageName`))");
        // This index is also listed in the expected schema below. Dropping it here alone makes
        // validation fail.
        _frameworkDb.n("CREATE INDEX IF NOT EXISTS `index_app_info_packageName` ON `app_info` (`packageName`)");
        // Every column is NOT NULL, so a null DUID or licenceCode aborts the write.
        _frameworkDb.n("CREATE TABLE IF NOT EXISTS `dev_info` (`licenceCode` TEXT NOT NULL, `userId` INTEGER NOT NULL, `DUID` TEXT NOT NULL, PRIMARY KEY(`DUID`))");
        _frameworkDb.n("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Fixed row id 42 holds the schema identity hash. It must equal the first hash passed to
        // RoomOpenHelper.
        _frameworkDb.n("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '092b331fd82fbae30d4ecce1abe54468')");
      }

      @Override
      public void dropAllTables(a_2 _db) {
        final b_2 _frameworkDb = (b_2) _db;
        _frameworkDb.n("DROP TABLE IF EXISTS `app_info`");
        _frameworkDb.n("DROP TABLE IF EXISTS `dev_info`");
        // 不支持注册的回调
        if (mCallbacks != null && mCallbacks.size() > 0) {
          mCallbacks.get(0).getClass();
          throw new ClassCastException();
        }
      }

      @Override
      public void onCreate(a_2 _db) {
        // 不支持注册的回调
        if (mCallbacks != null && mCallbacks.size() > 0) {
          mCallbacks.get(0).getClass();
          throw new ClassCastException();
        }
      }

      @Override
      public void onOpen(a_2 _db) {
        // The handle is stored before invalidation tracking starts on it.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        // 不支持注册的回调
        if (mCallbacks != null && mCallbacks.size() > 0) {
          mCallbacks.get(0).getClass();
          throw new ClassCastException();
        }
      }

      @Override
      public void onPreMigrate(a_2 _db) {
        g_2.l(_db);
      }

      @Override
      public void onPostMigrate(a_2 _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(a_2 _db) {
        // These entries must mirror the CREATE TABLE statement above: name, type, nullability and
        // key position. Any difference from the file on disk returns an invalid result that shows
        // both descriptions.
        final HashMap<String, j0.a_2> _columnsAppInfo = new HashMap<String, j0.a_2>(5);
        _columnsAppInfo.put("packageName", new j0.a_2("packageName", "TEXT", true, 1, null, 1));
        _columnsAppInfo.put("licenceCode", new j0.a_2("licenceCode", "TEXT", false, 0, null, 1));
        _columnsAppInfo.put("createTime", new j0.a_2("createTime", "INTEGER", true, 0, null, 1));
        _columnsAppInfo.put("cacheValidity", new j0.a_2("cacheValidity", "INTEGER", true, 0, null, 1));
        _columnsAppInfo.put("message", new j0.a_2("message", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysAppInfo = new HashSet(0);
        final HashSet<d_2> _indicesAppInfo = new HashSet<d_2>(1);
        _indicesAppInfo.add(new d_2("index_app_info_packageName", false, Arrays.asList("packageName")));
        final j0.e_2 _infoAppInfo = new j0.e_2("app_info", _columnsAppInfo, _foreignKeysAppInfo, _indicesAppInfo);
        final j0.e_2 _existingAppInfo = j0.e_2.a(_db, "app_info");
        // Checking stops at the first table that differs, so dev_info is not examined when
        // app_info already fails.
        if (! _infoAppInfo.equals(_existingAppInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "app_info(com.heytap.openid.database.AppIdentifyInfo).\n"
                  + " Expected:\n" + _infoAppInfo + "\n"
                  + " Found:\n" + _existingAppInfo);
        }
        final HashMap<String, j0.a_2> _columnsDevInfo = new HashMap<String, j0.a_2>(3);
        _columnsDevInfo.put("licenceCode", new j0.a_2("licenceCode", "TEXT", true, 0, null, 1));
        _columnsDevInfo.put("userId", new j0.a_2("userId", "INTEGER", true, 0, null, 1));
        _columnsDevInfo.put("DUID", new j0.a_2("DUID", "TEXT", true, 1, null, 1));
        final HashSet _foreignKeysDevInfo = new HashSet(0);
        // dev_info has no secondary index. Adding one means changing both the create statement and
        // this expected set.
        final HashSet<d_2> _indicesDevInfo = new HashSet<d_2>(0);
        final j0.e_2 _infoDevInfo = new j0.e_2("dev_info", _columnsDevInfo, _foreignKeysDevInfo, _indicesDevInfo);
        final j0.e_2 _existingDevInfo = j0.e_2.a(_db, "dev_info");
        if (! _infoDevInfo.equals(_existingDevInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "dev_info(com.heytap.openid.database.DeveloperIdentifyInfo).\n"
                  + " Expected:\n" + _infoDevInfo + "\n"
                  + " Found:\n" + _existingDevInfo);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "092b331fd82fbae30d4ecce1abe54468", "138af82adb9d07e7d62d5b6f9fa7a652");
    final Context _context = configuration.context;
    final String _name = configuration.name;
    // Fails before any file is touched when the configuration carries no context.
    if (_context == null) {
      throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }
    final e0_2 _sqliteConfig = new e0_2(_context, _name, _openCallback);
    // 校验 openHelper 工厂非空
    configuration.sqliteOpenHelperFactory.getClass();
    final RoomOpenHelper _callback = (RoomOpenHelper) _sqliteConfig.c;
    final Context _helperContext = (Context) _sqliteConfig.a;
    final String _helperName = (String) _sqliteConfig.b;
    return new e_2(_helperContext, _helperName, _callback);
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only these two tables are observed; a new table must be added here to be tracked.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "app_info","dev_info");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread.
    super.assertNotMainThread();
    final a_2 _db = ((e_2) super.getOpenHelper()).a.o();
    try {
      // Both deletes share one transaction, so either both tables are emptied or neither is.
      super.beginTransaction();
      ((b_2) _db).n("DELETE FROM `app_info`");
      ((b_2) _db).n("DELETE FROM `dev_info`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      final b_2 _frameworkDb = (b_2) _db;
      // Runs after the transaction ends so the write-ahead log is folded into the main file before
      // space is reclaimed.
      _frameworkDb.o("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside an open transaction, so it is skipped when an outer transaction
      // is still active.
      if (!_frameworkDb.a.inTransaction()) {
        _frameworkDb.n("VACUUM");
      }
    }
  }

  @Override
  public IdentifyInfoDao identifyInfoDao() {
    // Double-checked on a volatile field, so concurrent callers share one DAO per database.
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
