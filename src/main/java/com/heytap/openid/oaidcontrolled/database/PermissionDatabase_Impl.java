/*
 * Defines the SQLite schema behind PermissionDatabase and hands out its DAOs. createOpenHelper
 * wraps a delegate in a RoomOpenHelper, and the factory's helper calls that delegate to create the
 * three tables with their indexes and identity hash, to drop them on destructive migration, and to
 * check each table's columns and indexes against the expected shape. On open, the delegate records
 * the database and starts invalidation tracking before user callbacks run. clearAllTables empties
 * all three tables in one transaction and then compacts the file, and the three DAO getters each
 * build their implementation lazily, once, sharing this database with it.
 */
package com.heytap.openid.oaidcontrolled.database;

import androidx.room.util.DBUtil;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

public final class PermissionDatabase_Impl extends PermissionDatabase {
    /**
     * The DAO fields are volatile so that the unlocked null check in each getter sees an instance
     * fully published under the lock. Each field stays null until its getter is first called.
     */
    private volatile OAIDStatusInfoDao _oAIDStatusInfoDao;
    private volatile OAIDStatusRecordDao _oAIDStatusRecordDao;
    private volatile TrackHistoryDao _trackHistoryDao;

    /**
     * Registers the three entity tables with the invalidation tracker so observers of these names
     * are told of writes. The two empty maps mean no shadow tables and no views are tracked.
     */
    @Override
    public InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "oaid_status_info", "history", "oaid_status_record");
    }

    /**
     * Empties all three tables in one transaction, so a failure in any DELETE rolls back the
     * others. It throws if called on the main thread.
     */
    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        SupportSQLiteDatabase frameworkDb = db;
        try {
            super.beginTransaction();
            frameworkDb.execSQL("DELETE FROM `oaid_status_info`");
            frameworkDb.execSQL("DELETE FROM `history`");
            frameworkDb.execSQL("DELETE FROM `oaid_status_record`");
            super.setTransactionSuccessful();
        } finally {
            // endTransaction runs in finally so the transaction is closed even when a DELETE
            // throws. Without setTransactionSuccessful having run, it rolls back.
            super.endTransaction();
            // The checkpoint copies the write-ahead log back into the main file, and VACUUM then
            // reclaims the freed pages. SQLite refuses VACUUM inside a transaction, so it is
            // skipped when this call was nested in an outer transaction that is still open.
            frameworkDb.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!frameworkDb.inTransaction()) {
                frameworkDb.execSQL("VACUUM");
            }
        }
    }

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Version 4 is the schema version the open helper compares with the file's user version to
        // choose between creating, migrating or rebuilding destructively.
        RoomOpenHelper.Delegate delegate = new RoomOpenHelper.Delegate(4) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                SupportSQLiteDatabase frameworkDb = db;
                // The composite primary key (packageName, userId) lets one package hold a separate
                // row per user id, and the unique index on the same pair repeats that key.
                frameworkDb.execSQL("CREATE TABLE IF NOT EXISTS `oaid_status_info` (`packageName` TEXT NOT NULL, `userId` INTEGER NOT NULL, `oaidStatusByUser` INTEGER NOT NULL, `oaidStatusByCloud` INTEGER NOT NULL, `hasAcquiredOaid` INTEGER NOT NULL, `oaidDialogLimit` INTEGER NOT NULL, `oaidRiskStatus` INTEGER NOT NULL, `oaidStatusECM` INTEGER NOT NULL, PRIMARY KEY(`packageName`, `userId`))");
                frameworkDb.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_oaid_status_info_packageName_userId` ON `oaid_status_info` (`packageName`, `userId`)");
                // AUTOINCREMENT makes SQLite hand out ids that are never reused after deletes.
                // remove_duplicates is the only nullable column in the whole schema.
                frameworkDb.execSQL("CREATE TABLE IF NOT EXISTS `history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_id` TEXT NOT NULL, `json` TEXT NOT NULL, `remove_duplicates` TEXT)");
                frameworkDb.execSQL("CREATE INDEX IF NOT EXISTS `index_history_id` ON `history` (`id`)");
                frameworkDb.execSQL("CREATE TABLE IF NOT EXISTS `oaid_status_record` (`pkgName` TEXT NOT NULL, `oaidStatus` INTEGER NOT NULL, PRIMARY KEY(`pkgName`))");
                frameworkDb.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_oaid_status_record_pkgName` ON `oaid_status_record` (`pkgName`)");
                // The master table row with id 42 stores the identity hash that the open helper
                // checks on later opens to detect a schema that changed without a version bump.
                frameworkDb.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                frameworkDb.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '84794d02f7577c365d3b80d2f559967c')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                SupportSQLiteDatabase frameworkDb = db;
                frameworkDb.execSQL("DROP TABLE IF EXISTS `oaid_status_info`");
                frameworkDb.execSQL("DROP TABLE IF EXISTS `history`");
                frameworkDb.execSQL("DROP TABLE IF EXISTS `oaid_status_record`");
                if (PermissionDatabase_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = PermissionDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        PermissionDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (PermissionDatabase_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = PermissionDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        PermissionDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // mDatabase is set and the invalidation tracker initialized before the callbacks
                // run, so a callback that queries or observes already sees a usable database.
                PermissionDatabase_Impl.this.mDatabase = db;
                PermissionDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (PermissionDatabase_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = PermissionDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        PermissionDatabase_Impl.this.mCallbacks.get(_i).onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Full-text sync triggers are removed before any migration step runs, and
                // onPostMigrate below has nothing to restore.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Rebuilds the expected shape of each table and compares it with what
                // TableInfo.read finds in the file. It returns on the first mismatch with both
                // shapes in the message, so later tables are not checked once one fails.
                HashMap<String, TableInfo.Column> _columnsOaidStatusInfo = new HashMap<>(8);
                // The boolean marks NOT NULL and the fourth argument is the column's position in
                // the primary key. Here packageName is 1 and userId is 2, matching PRIMARY
                // KEY(packageName, userId), while 0 marks a column outside the key.
                _columnsOaidStatusInfo.put("packageName", new TableInfo.Column("packageName", "TEXT", true, 1, null, 1));
                _columnsOaidStatusInfo.put("userId", new TableInfo.Column("userId", "INTEGER", true, 2, null, 1));
                _columnsOaidStatusInfo.put("oaidStatusByUser", new TableInfo.Column("oaidStatusByUser", "INTEGER", true, 0, null, 1));
                _columnsOaidStatusInfo.put("oaidStatusByCloud", new TableInfo.Column("oaidStatusByCloud", "INTEGER", true, 0, null, 1));
                _columnsOaidStatusInfo.put("hasAcquiredOaid", new TableInfo.Column("hasAcquiredOaid", "INTEGER", true, 0, null, 1));
                _columnsOaidStatusInfo.put("oaidDialogLimit", new TableInfo.Column("oaidDialogLimit", "INTEGER", true, 0, null, 1));
                _columnsOaidStatusInfo.put("oaidRiskStatus", new TableInfo.Column("oaidRiskStatus", "INTEGER", true, 0, null, 1));
                _columnsOaidStatusInfo.put("oaidStatusECM", new TableInfo.Column("oaidStatusECM", "INTEGER", true, 0, null, 1));
                HashSet _foreignKeysOaidStatusInfo = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesOaidStatusInfo = new HashSet<>(1);
                _indicesOaidStatusInfo.add(new TableInfo.Index("index_oaid_status_info_packageName_userId", true, Arrays.asList(new String[]{"packageName", "userId"})));
                TableInfo _infoOaidStatusInfo = new TableInfo("oaid_status_info", _columnsOaidStatusInfo, _foreignKeysOaidStatusInfo, _indicesOaidStatusInfo);
                TableInfo _existingOaidStatusInfo = TableInfo.read(db, "oaid_status_info");
                if (!_infoOaidStatusInfo.equals(_existingOaidStatusInfo)) {
                    return new RoomOpenHelper.ValidationResult(false, "oaid_status_info(com.heytap.openid.oaidcontrolled.database.OAIDStatusInfo).\n Expected:\n" + _infoOaidStatusInfo + "\n Found:\n" + _existingOaidStatusInfo);
                }
                HashMap<String, TableInfo.Column> _columnsHistory = new HashMap<>(4);
                _columnsHistory.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsHistory.put("event_id", new TableInfo.Column("event_id", "TEXT", true, 0, null, 1));
                _columnsHistory.put("json", new TableInfo.Column("json", "TEXT", true, 0, null, 1));
                // false matches the nullable remove_duplicates column. Any change to nullability
                // in the CREATE statement must be mirrored here or validation fails.
                _columnsHistory.put("remove_duplicates", new TableInfo.Column("remove_duplicates", "TEXT", false, 0, null, 1));
                HashSet _foreignKeysHistory = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesHistory = new HashSet<>(1);
                _indicesHistory.add(new TableInfo.Index("index_history_id", false, Arrays.asList(new String[]{"id"})));
                TableInfo _infoHistory = new TableInfo("history", _columnsHistory, _foreignKeysHistory, _indicesHistory);
                TableInfo _existingHistory = TableInfo.read(db, "history");
                if (!_infoHistory.equals(_existingHistory)) {
                    return new RoomOpenHelper.ValidationResult(false, "history(com.heytap.openid.oaidcontrolled.database.TrackHistory).\n Expected:\n" + _infoHistory + "\n Found:\n" + _existingHistory);
                }
                HashMap<String, TableInfo.Column> _columnsOaidStatusRecord = new HashMap<>(2);
                _columnsOaidStatusRecord.put("pkgName", new TableInfo.Column("pkgName", "TEXT", true, 1, null, 1));
                _columnsOaidStatusRecord.put("oaidStatus", new TableInfo.Column("oaidStatus", "INTEGER", true, 0, null, 1));
                HashSet _foreignKeysOaidStatusRecord = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesOaidStatusRecord = new HashSet<>(1);
                _indicesOaidStatusRecord.add(new TableInfo.Index("index_oaid_status_record_pkgName", true, Arrays.asList(new String[]{"pkgName"})));
                TableInfo _infoOaidStatusRecord = new TableInfo("oaid_status_record", _columnsOaidStatusRecord, _foreignKeysOaidStatusRecord, _indicesOaidStatusRecord);
                TableInfo _existingOaidStatusRecord = TableInfo.read(db, "oaid_status_record");
                if (!_infoOaidStatusRecord.equals(_existingOaidStatusRecord)) {
                    return new RoomOpenHelper.ValidationResult(false, "oaid_status_record(com.heytap.openid.oaidcontrolled.database.OAIDStatusRecord).\n Expected:\n" + _infoOaidStatusRecord + "\n Found:\n" + _existingOaidStatusRecord);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        };
        // The two strings are the current and legacy identity hashes the helper compares with the
        // value stored in room_master_table. The first must equal the one inserted by
        // createAllTables.
        RoomOpenHelper openHelper = new RoomOpenHelper(configuration, delegate, "84794d02f7577c365d3b80d2f559967c", "17061c725b2dc6a7c5d46d837ad009da");
        Context context = configuration.context;
        String name = configuration.name;
        // A null context is rejected before the framework configuration, which needs it, is built.
        if (context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        // The RoomOpenHelper is passed as the callback, so the factory's helper routes create,
        // upgrade and open events through the delegate above.
        SupportSQLiteOpenHelper.Configuration args = SupportSQLiteOpenHelper.Configuration.builder(context).name(name).callback(openHelper).build();
        return configuration.sqliteOpenHelperFactory.create(args);
    }

    /**
     * Double-checked lazy creation: the fast path returns the published instance without locking,
     * and locking on this database ensures at most one OAIDStatusInfoDao_Impl is built even under
     * concurrent first calls.
     */
    @Override
    public OAIDStatusInfoDao oaidStatusInfoDao() {
        OAIDStatusInfoDao oAIDStatusInfoDao;
        if (this._oAIDStatusInfoDao != null) {
            return this._oAIDStatusInfoDao;
        }
        synchronized (this) {
            if (this._oAIDStatusInfoDao == null) {
                this._oAIDStatusInfoDao = new OAIDStatusInfoDao_Impl(this);
            }
            oAIDStatusInfoDao = this._oAIDStatusInfoDao;
        }
        return oAIDStatusInfoDao;
    }

    /**
     * Same lazy pattern as oaidStatusInfoDao, yielding one OAIDStatusRecordDao_Impl per database
     * instance.
     */
    @Override
    public OAIDStatusRecordDao oaidStatusRecordDao() {
        OAIDStatusRecordDao oAIDStatusRecordDao;
        if (this._oAIDStatusRecordDao != null) {
            return this._oAIDStatusRecordDao;
        }
        synchronized (this) {
            if (this._oAIDStatusRecordDao == null) {
                this._oAIDStatusRecordDao = new OAIDStatusRecordDao_Impl(this);
            }
            oAIDStatusRecordDao = this._oAIDStatusRecordDao;
        }
        return oAIDStatusRecordDao;
    }

    /**
     * Same lazy pattern. The returned TrackHistoryDao_Impl runs its transactions on this database.
     */
    @Override
    public TrackHistoryDao trackHistoryDao() {
        TrackHistoryDao trackHistoryDao;
        if (this._trackHistoryDao != null) {
            return this._trackHistoryDao;
        }
        synchronized (this) {
            if (this._trackHistoryDao == null) {
                this._trackHistoryDao = new TrackHistoryDao_Impl(this);
            }
            trackHistoryDao = this._trackHistoryDao;
        }
        return trackHistoryDao;
    }
}
