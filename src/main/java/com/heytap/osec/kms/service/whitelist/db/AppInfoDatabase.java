/*
 * Room database over app_info that allows destructive migration and main-thread queries. Its query
 * override closes the calling thread's previous cursor and turns query failures into a logged
 * null, and deleteDb removes the database file by name.
 */
package com.heytap.osec.kms.service.whitelist.db;

import androidx.room.Room;

import android.content.Context;
import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.RoomDatabase;

import androidx.sqlite.db.SupportSQLiteQuery;

import com.heytap.osec.kms.utils.KmsLog;

import java.util.Arrays;

public abstract class AppInfoDatabase extends RoomDatabase {
    private static final String DATABASE_NAME = "appinfo.db";
    /**
     * Last cursor returned on each thread; it stays open only until the next query on that same
     * thread.
     */
    private ThreadLocal<Cursor> mThreadCursor = new ThreadLocal<>();

    public abstract AppInfoDao getDao();

    @Override
    public Cursor query(SupportSQLiteQuery query, CancellationSignal cancellationSignal) {
        closeCursor();
        Cursor cursor = null;
        try {
            cursor = super.query(query, cancellationSignal);
        } catch (Exception e) {
            KmsLog.ex("AppInfoDatabase", null, e);
        }
        mThreadCursor.set(cursor);
        return cursor;
    }

    public void closeCursor() {
        if (mThreadCursor.get() != null && !mThreadCursor.get().isClosed()) {
            mThreadCursor.get().close();
        }
    }

    public static AppInfoDatabase buildDatabase(Context context) {
        RoomDatabase.Builder<AppInfoDatabase> databaseBuilder = Room.databaseBuilder(context.getApplicationContext(), AppInfoDatabase.class, DATABASE_NAME);
        // When the schema version changes with no migration, Room drops and recreates the tables,
        // and the stored rows are lost.
        databaseBuilder.fallbackToDestructiveMigration();
        databaseBuilder.allowMainThreadQueries();
        return databaseBuilder.build();
    }


    public static boolean deleteDb(Context context) {
        if (Arrays.asList(context.databaseList()).contains(DATABASE_NAME)) {
            boolean result = context.deleteDatabase(DATABASE_NAME);
            KmsLog.d("AppInfoDatabase", "delete db, result:" + result);
            return result;
        } else {
            KmsLog.d("AppInfoDatabase", "delete db, not contains dataBases:" + DATABASE_NAME + ",return true.");
            // A database that is not listed counts as already deleted, so the method reports
            // success.
            return true;
        }
    }
}
