/*
 * Supplies the Room database for a single table, app_info, at schema version 1. createOpenHelper
 * wraps a delegate in a RoomOpenHelper, and the SQLite helper calls the delegate's hooks to create
 * tables, validate an existing schema, run migrations and open the database. onOpen stores the
 * opened database and starts invalidation tracking before any registered callbacks see it.
 * clearAllTables empties the table, and getDao lazily builds one shared DAO.
 */
package com.heytap.osec.kms.service.whitelist.db;

import androidx.room.util.DBUtil;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import androidx.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

public final class AppInfoDatabase_Impl extends AppInfoDatabase {
    /**
     * Volatile so the unlocked read in getDao sees a fully built DAO published by another thread.
     */
    private volatile AppInfoDao _appInfoDao;

    @Override
    public void clearAllTables() {
        // Deleting and vacuuming block, so this must not run on the main thread.
        super.assertNotMainThread();
        SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `app_info`");
            super.setTransactionSuccessful();
        } catch (Throwable th) {
            // The failure path repeats the cleanup before rethrowing, so the transaction is ended
            // whether or not the delete succeeded.
            super.endTransaction();
            // A full checkpoint moves write-ahead-log pages into the main file so VACUUM can
            // shrink it; VACUUM is skipped while an outer transaction is still open because SQLite
            // rejects it there.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
            throw th;
        }
        super.endTransaction();
        _db.query("PRAGMA wal_checkpoint(FULL)").close();
        if (!_db.inTransaction()) {
            _db.execSQL("VACUUM");
        }
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        // No views or shadow tables exist, so both maps are empty and only app_info is watched for
        // changes.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "app_info");
    }

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        RoomOpenHelper.Delegate delegate = new RoomOpenHelper.Delegate(1) {

            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // The primary key is the pair (packageName, signature), so one package may have
                // several rows, one for each signature.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `app_info` (`packageName` TEXT NOT NULL, `signature` TEXT NOT NULL, `appId` TEXT, `secLevel` INTEGER NOT NULL, `version` INTEGER NOT NULL, `listSignature` TEXT, `iv` TEXT, `eAppKey` TEXT, PRIMARY KEY(`packageName`, `signature`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row 42 stores the schema identity hash, which RoomOpenHelper reads on open to
                // tell whether the file matches this schema.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '662ddf29f9710c486c716e1f8e035404')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `app_info`");
                // mCallbacks stays null when no callbacks were registered, so each loop is
                // guarded.
                if (AppInfoDatabase_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = AppInfoDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        AppInfoDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (AppInfoDatabase_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = AppInfoDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        AppInfoDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The database is stored before tracker setup and callbacks because both may use
                // it.
                AppInfoDatabase_Impl.this.mDatabase = _db;
                AppInfoDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (AppInfoDatabase_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = AppInfoDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        AppInfoDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Removes full-text-search sync triggers before migrating; app_info is not a
                // full-text table, so none are expected.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                HashMap hashMap = new HashMap(8);
                // The fourth argument is the primary-key position: 1 for packageName, 2 for
                // signature, and 0 for columns outside the key.
                hashMap.put("packageName", new TableInfo.Column("packageName", "TEXT", true, 1, null, 1));
                hashMap.put("signature", new TableInfo.Column("signature", "TEXT", true, 2, null, 1));
                hashMap.put("appId", new TableInfo.Column("appId", "TEXT", false, 0, null, 1));
                hashMap.put("secLevel", new TableInfo.Column("secLevel", "INTEGER", true, 0, null, 1));
                hashMap.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, 1));
                hashMap.put("listSignature", new TableInfo.Column("listSignature", "TEXT", false, 0, null, 1));
                hashMap.put("iv", new TableInfo.Column("iv", "TEXT", false, 0, null, 1));
                hashMap.put("eAppKey", new TableInfo.Column("eAppKey", "TEXT", false, 0, null, 1));
                // No foreign keys or indices are expected, so an extra index in the file makes
                // equals fail.
                TableInfo expected = new TableInfo("app_info", hashMap, new HashSet(0), new HashSet(0));
                TableInfo found = TableInfo.read(_db, "app_info");
                if (expected.equals(found)) {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
                // The message holds both the expected and the found schema so the mismatch can be
                // read from the error.
                return new RoomOpenHelper.ValidationResult(false, "app_info(com.heytap.osec.kms.service.whitelist.db.AppInfo).\n Expected:\n" + expected + "\n Found:\n" + found);
            }
        };
        // Both hashes are checked against room_master_table when an existing database is opened.
        RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, delegate, "662ddf29f9710c486c716e1f8e035404", "7f0dce5b5a0d6214e2aa0894c745ddf8");
        Context context = configuration.context;
        if (context != null) {
            // The database is opened through the configured SQLite helper factory.
            SupportSQLiteOpenHelper.Configuration helperConfig = SupportSQLiteOpenHelper.Configuration.builder(context).name(configuration.name).callback(_openHelper).build();
            return configuration.sqliteOpenHelperFactory.create(helperConfig);
        }
        // Without a context the helper cannot locate the database file.
        throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }

    @Override
    public AppInfoDao getDao() {
        // The fast path skips the lock once the DAO exists; the second check inside the lock stops
        // two threads from each building one.
        if (this._appInfoDao != null) {
            return this._appInfoDao;
        }
        synchronized (this) {
            if (this._appInfoDao == null) {
                this._appInfoDao = new AppInfoDao_Impl(this);
            }
            return this._appInfoDao;
        }
    }
}
