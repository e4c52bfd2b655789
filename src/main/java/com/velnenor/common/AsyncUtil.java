package com.velnenor.common;

import android.os.Process;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Single-threaded executors: each runs its tasks one at a time, in the order they were given.
 */
public class AsyncUtil {

    public static final Executor SINGLE_THREADED_EXECUTOR =
            Executors.newSingleThreadExecutor(threadFactory("single", Process.THREAD_PRIORITY_BACKGROUND));

    public static final Executor MAX_PRIO_SINGLE_THREADED_EXECUTOR =
            Executors.newSingleThreadExecutor(threadFactory("max-prio", Process.THREAD_PRIORITY_URGENT_DISPLAY));

    public static void runOnSingleThreadPool(Runnable runnable) {
        SINGLE_THREADED_EXECUTOR.execute(runnable);
    }

    public static void runOnMaxPrioSingleThreadPool(Runnable runnable) {
        MAX_PRIO_SINGLE_THREADED_EXECUTOR.execute(runnable);
    }

    private static ThreadFactory threadFactory(final String name, final int priority) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable r) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Process.setThreadPriority(priority);
                        r.run();
                    }
                }, "AsyncUtil-" + name);
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
