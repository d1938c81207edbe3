/*
 * Shares two executors across the process through a lazily built singleton. Work posted to diskIO
 * runs one task at a time, in the order it was submitted. mainThread hands each command to the
 * main looper's queue.
 */
package com.heytap.osec.kms;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Process-wide executors of the KMS service: one that posts to the main looper and one single
 * background (daemon) thread for database work.
 */
public final class AppExecutors {
    private static volatile AppExecutors instance;
    /**
     * A daemon thread does not hold the runtime open at exit.
     */
    private final Executor diskIO = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "kms-disk-io");
        thread.setDaemon(true);
        return thread;
    });
    private final Executor mainThread = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };

    private AppExecutors() {
    }

    public static AppExecutors getInstance() {
        // In this double-checked lock, the volatile field lets the first, unlocked check see a
        // fully built instance. The lock keeps two threads from each building one.
        if (instance == null) {
            synchronized (AppExecutors.class) {
                if (instance == null) {
                    instance = new AppExecutors();
                }
            }
        }
        return instance;
    }

    public Executor diskIO() {
        return diskIO;
    }

    public Executor mainThread() {
        return mainThread;
    }
}
