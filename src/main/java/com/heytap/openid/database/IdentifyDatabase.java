/*
 * Lazily builds one process-wide Room database stored as openID.db and exposes its single DAO.
 * getInstance creates it at most once with double-checked locking on a volatile field.
 * buildDatabase registers the 3-to-4 migration and falls back to dropping and recreating tables
 * for any version step without a migration.
 */
package com.heytap.openid.database;

import androidx.room.Room;

import android.content.Context;

import androidx.room.RoomDatabase;

import androidx.room.migration.Migration;

import androidx.sqlite.db.SupportSQLiteDatabase;

public abstract class IdentifyDatabase extends RoomDatabase {

    private static final String DATABASE_NAME = "openID.db";

    /**
     * Volatile so a thread that skips the lock still sees a fully built instance.
     */
    private static volatile IdentifyDatabase instance;

    public static IdentifyDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (IdentifyDatabase.class) {
                if (instance == null) {
                    instance = buildDatabase(context);
                }
            }
        }
        return instance;
    }

    private static IdentifyDatabase buildDatabase(Context context) {
        // Uses the application context so the long-lived singleton holds no shorter-lived context.
        RoomDatabase.Builder builder = Room.databaseBuilder(context.getApplicationContext(),
                IdentifyDatabase.class, DATABASE_NAME);
        // 设置构建器的两个开关标志
        builder.fallbackToDestructiveMigration();
        // Upgrading from 3 to 4 keeps data through this migration; any other upgrade path has no
        // migration and is destructive.
        builder.addMigrations(MIGRATION_3_4);
        return (IdentifyDatabase) builder.build();
    }


    public abstract IdentifyInfoDao identifyInfoDao();

    static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Adds message as a nullable TEXT column, which matches what onValidateSchema expects
            // for app_info at version 4.
            database.execSQL("ALTER TABLE app_info " + " ADD COLUMN message TEXT");
        }
    };
}
