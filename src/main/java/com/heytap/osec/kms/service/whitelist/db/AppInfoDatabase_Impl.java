package com.heytap.osec.kms.service.whitelist.db;

import a0.g_2;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import e.e0_2;

import java.util.HashMap;
import java.util.HashSet;

import app.codec.a_2;
import l0.e_2;

/**
 * Room implementation backing the single app_info table. The DAO is built once and then shared.
 */
public final class AppInfoDatabase_Impl extends AppInfoDatabase {
    private volatile AppInfoDao _appInfoDao;

    @Override
    public void clearAllTables() {
        // Room rejects this call on the main thread, because the deletes, checkpoint and VACUUM
        // below block on disk I/O.
        super.assertNotMainThread();
        a_2 _db = ((e_2) super.getOpenHelper()).a.o();
        try {
            super.beginTransaction();
            l0.b_2 db = (l0.b_2) _db;
            db.n("DELETE FROM `app_info`");
            super.setTransactionSuccessful();
        } catch (Throwable th) {
            // Ending without marking success rolls the delete back. The same checkpoint and VACUUM
            // still run before the original error is rethrown.
            super.endTransaction();
            l0.b_2 rollbackDb = (l0.b_2) _db;
            // A full WAL checkpoint moves committed pages into the main file, so the VACUUM that
            // follows can shrink it.
            rollbackDb.o("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction, so it is skipped while an outer
            // transaction is still open.
            if (!rollbackDb.a.inTransaction()) {
                rollbackDb.n("VACUUM");
            }
            throw th;
        }
        super.endTransaction();
        l0.b_2 committedDb = (l0.b_2) _db;
        committedDb.o("PRAGMA wal_checkpoint(FULL)").close();
        if (!committedDb.a.inTransaction()) {
            committedDb.n("VACUUM");
        }
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        // Only app_info is observed. There are no shadow tables or views.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "app_info");
    }

    @Override
    public k0.b_2 createOpenHelper(DatabaseConfiguration configuration) {
        RoomOpenHelper.Delegate delegate = new RoomOpenHelper.Delegate(1) {

            @Override
            public void createAllTables(a_2 _db) {
                l0.b_2 db = (l0.b_2) _db;
                // The key spans packageName and signature, so one package signed differently is
                // stored as a separate row.
                db.n("CREATE TABLE IF NOT EXISTS `app_info` (`packageName` TEXT NOT NULL, `signature` TEXT NOT NULL, `appId` TEXT, `secLevel` INTEGER NOT NULL, `version` INTEGER NOT NULL, `listSignature` TEXT, `iv` TEXT, `eAppKey` TEXT, PRIMARY KEY(`packageName`, `signature`))");
                db.n("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This hash must equal the first hash passed to RoomOpenHelper below, or opening
                // the database fails.
                db.n("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '662ddf29f9710c486c716e1f8e035404')");
            }

            @Override
            public void dropAllTables(a_2 _db) {
                ((l0.b_2) _db).n("DROP TABLE IF EXISTS `app_info`");
                // No callback type survives in this build, so any registered callback fails the cast.
                if (AppInfoDatabase_Impl.this.mCallbacks != null && AppInfoDatabase_Impl.this.mCallbacks.size() > 0) {
                    AppInfoDatabase_Impl.this.mCallbacks.get(0).getClass();
                    throw new ClassCastException();
                }
            }

            @Override
            public void onCreate(a_2 _db) {
                if (AppInfoDatabase_Impl.this.mCallbacks != null && AppInfoDatabase_Impl.this.mCallbacks.size() > 0) {
                    AppInfoDatabase_Impl.this.mCallbacks.get(0).getClass();
                    throw new ClassCastException();
                }
            }

            @Override
            public void onOpen(a_2 _db) {
                // The open connection is recorded before the tracker is initialised on it.
                AppInfoDatabase_Impl.this.mDatabase = _db;
                AppInfoDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (AppInfoDatabase_Impl.this.mCallbacks != null && AppInfoDatabase_Impl.this.mCallbacks.size() > 0) {
                    AppInfoDatabase_Impl.this.mCallbacks.get(0).getClass();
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
                // Must stay in step with the CREATE TABLE above. Any difference fails validation,
                // and the message prints both forms.
                HashMap hashMap = new HashMap(8);
                hashMap.put("packageName", new j0.a_2("packageName", "TEXT", true, 1, null, 1));
                hashMap.put("signature", new j0.a_2("signature", "TEXT", true, 2, null, 1));
                hashMap.put("appId", new j0.a_2("appId", "TEXT", false, 0, null, 1));
                hashMap.put("secLevel", new j0.a_2("secLevel", "INTEGER", true, 0, null, 1));
                hashMap.put("version", new j0.a_2("version", "INTEGER", true, 0, null, 1));
                hashMap.put("listSignature", new j0.a_2("listSignature", "TEXT", false, 0, null, 1));
                hashMap.put("iv", new j0.a_2("iv", "TEXT", false, 0, null, 1));
                hashMap.put("eAppKey", new j0.a_2("eAppKey", "TEXT", false, 0, null, 1));
                j0.e_2 expected = new j0.e_2("app_info", hashMap, new HashSet(0), new HashSet(0));
                j0.e_2 found = j0.e_2.a(_db, "app_info");
                if (expected.equals(found)) {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
                return new RoomOpenHelper.ValidationResult(false, "app_info(com.heytap.osec.kms.service.whitelist.db.AppInfo).\n Expected:\n" + expected + "\n Found:\n" + found);
            }
        };
        RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, delegate, "662ddf29f9710c486c716e1f8e035404", "7f0dce5b5a0d6214e2aa0894c745ddf8");
        Context context = configuration.context;
        String str = configuration.name;
        // A null context is rejected here rather than when the helper opens.
        if (context != null) {
            // The database is opened through the framework SQLite helper.
            e0_2 helperConfig = new e0_2(context, str, _openHelper);
            return new e_2((Context) helperConfig.a, (String) helperConfig.b, (RoomOpenHelper) helperConfig.c);
        }
        throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }

    @Override
    public AppInfoDao getDao() {
        AppInfoDao appInfoDao;
        // Fast path without a lock. The volatile field and the second check under the lock ensure
        // only one AppInfoDao_Impl is created.
        if (this._appInfoDao != null) {
            return this._appInfoDao;
        }
        synchronized (this) {
            if (this._appInfoDao == null) {
                this._appInfoDao = new AppInfoDao_Impl(this);
            }
            appInfoDao = this._appInfoDao;
        }
        return appInfoDao;
    }
}
