/*
 * Provides three lazily created, process-wide thread pools. Callers share them by name: one
 * multi-threaded pool and two single-threaded ones. Each single-threaded pool runs its tasks one
 * at a time in submission order.
 */
package com.heytap.openid.oaidcontrolled.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadUtils {
    private static ExecutorService multiTask;
    private static ExecutorService singleTask;
    private static ExecutorService singleTrackTask;

    /**
     * Names threads as the prefix, a dash and a counter that starts at 1, for example
     * "SingleTask-1".
     */
    public static class CoreThreadFactory implements ThreadFactory {
        private final AtomicInteger counter = new AtomicInteger(1);
        private final String namePrefix;

        public CoreThreadFactory(String namePrefix) {
            this.namePrefix = namePrefix;
        }

        @Override // java.util.concurrent.ThreadFactory
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, this.namePrefix + "-" + this.counter.getAndIncrement());
        }
    }

    /**
     * Synchronized so concurrent first calls create only one pool.
     */
    public static synchronized ExecutorService getMultiTask() {
        if (multiTask == null) {
            multiTask = newExecutorService(6, 12, 2048, "MultiTask");
        }
        return multiTask;
    }

    public static synchronized ExecutorService getSingleTask() {
        if (singleTask == null) {
            singleTask = newExecutorService(1, 1, 2048, "SingleTask");
        }
        return singleTask;
    }

    public static synchronized ExecutorService getSingleTrackTask() {
        if (singleTrackTask == null) {
            singleTrackTask = newExecutorService(1, 1, 2048, "singleTrackTask");
        }
        return singleTrackTask;
    }

    private static ExecutorService newExecutorService(int corePoolSize, int maximumPoolSize, int queueCapacity, String name) {
        // ThreadPoolExecutor only adds threads beyond the core size once the queue is full. So the
        // multi pool keeps 6 threads until 2048 tasks are waiting, then grows toward 12. After
        // that, DiscardPolicy drops new tasks without any error.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(queueCapacity), new CoreThreadFactory(name), new ThreadPoolExecutor.DiscardPolicy());
        // Idle threads, including core ones, end after 60 seconds and are recreated on demand.
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        return threadPoolExecutor;
    }
}
