package com.heytap.openid.database;

import a0.g_2;

import android.content.Context;

import androidx.room.RoomDatabase;

import i0.a_2;

import l0.b_2;

public abstract class IdentifyDatabase extends RoomDatabase {

    /**
     * One file per process. All tables and the schema version live in it.
     */
    private static final String DATABASE_NAME = "openID.db";

    private static IdentifyDatabase instance;

    /**
     * The database is built only on the first call. Later calls return that instance and ignore
     * the context passed in.
     */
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
        // The application context is used so the long-lived instance keeps no reference to a
        // shorter-lived context.
        RoomDatabase.Builder builder = g_2.k(context.getApplicationContext(),
                IdentifyDatabase.class, DATABASE_NAME);
        // 设置构建器的两个开关标志
        builder.h = false;
        builder.i = true;
        // Lets a version 3 file open as version 4 without losing rows.
        builder.addMigrations(MIGRATION_3_4);
        return (IdentifyDatabase) builder.build();
    }


    public abstract IdentifyInfoDao identifyInfoDao();

    /**
     * Adds the nullable message column only. Existing app_info rows keep their values and read
     * message as null.
     */
    static final a_2 MIGRATION_3_4 = new a_2(3, 4) {
        @Override
        public void migrate(k0.a_2 database) {
            ((b_2) database).n("ALTER TABLE app_info " + " ADD COLUMN message TEXT");
        }
    };
}
