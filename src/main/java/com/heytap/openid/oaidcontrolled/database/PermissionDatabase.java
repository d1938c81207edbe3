/*
 * Defines the Room database file oaid_permission.db, exposes its three DAOs and provides one
 * process-wide instance through getInstance. The instance is built once, with explicit migrations
 * between consecutive schema versions and a destructive fallback when no migration path applies.
 */
package com.heytap.openid.oaidcontrolled.database;

import androidx.room.Room;

import android.content.Context;

import androidx.room.RoomDatabase;

import androidx.room.migration.Migration;

import androidx.sqlite.db.SupportSQLiteDatabase;

public abstract class PermissionDatabase extends RoomDatabase {
    public abstract OAIDStatusInfoDao oaidStatusInfoDao();
    public abstract OAIDStatusRecordDao oaidStatusRecordDao();
    public abstract TrackHistoryDao trackHistoryDao();

    private static volatile PermissionDatabase instance;
    private static final String DATABASE_NAME = "oaid_permission.db";

    /**
     * Uses the application context, so the instance keeps no reference to the component that was
     * passed in.
     */
    private static PermissionDatabase buildDatabase(Context context){
        RoomDatabase.Builder builder = Room.databaseBuilder(
                context.getApplicationContext(),
                PermissionDatabase.class,
                DATABASE_NAME);
        // When no chain of registered migrations covers an upgrade, Room drops and recreates the
        // tables, losing their rows, instead of throwing.
        builder.fallbackToDestructiveMigration();
        // Migrations run in a chain: a version 2 file opened at version 4 runs MIGRATION_2_3, then
        // MIGRATION_3_4.
        builder.addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4);
        return (PermissionDatabase) builder.build();
    }
    /**
     * The column is NOT NULL with DEFAULT -1, so every existing row gets -1 for oaidRiskStatus.
     */
    static final Migration MIGRATION_1_2 = new Migration(1,2){
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            //OAID风险状态
            database.execSQL("ALTER TABLE oaid_status_info  ADD COLUMN oaidRiskStatus INTEGER DEFAULT -1 NOT NULL");
        }
    };


    /**
     * The added remove_duplicates column has no default, so existing history rows hold NULL in it.
     */
    static final Migration MIGRATION_2_3 = new Migration(2,3){
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            //历史记录表
            database.execSQL("ALTER TABLE history  ADD COLUMN remove_duplicates TEXT");
        }
    };

    /**
     * As with the risk status, existing rows get -1 for oaidStatusECM.
     */
    static final Migration MIGRATION_3_4 = new Migration(3,4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            //这个字段为ecm下oaid策略类型
            database.execSQL("ALTER TABLE oaid_status_info  ADD COLUMN oaidStatusECM INTEGER DEFAULT -1 NOT NULL");
        }
    };

    /**
     * Double-checked locking. The volatile field lets the unlocked read see a fully built
     * instance, and the second null check inside the lock keeps two threads from both building
     * one. Only the first caller's context is ever used.
     */
    public static PermissionDatabase getInstance(Context context){
        if(instance==null){
            synchronized (PermissionDatabase.class){
                if(instance ==null){
                    instance = buildDatabase(context);
                }
            }
        }
        return instance;
    }

}
