/*
 * Two executors, each with one daemon thread made by the same factory, differ only in thread
 * priority. Tasks given to the same executor never overlap, while tasks on the two executors can
 * run at once.
 */
package com.velnenor.common;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Single-threaded executors: each runs its tasks one at a time, in the order they were given.
 */
public class AsyncUtil {

    /**
     * Both executors are created when the class loads and are never shut down here.
     */
    public static final Executor SINGLE_THREADED_EXECUTOR =
            Executors.newSingleThreadExecutor(threadFactory("single", Thread.NORM_PRIORITY));

    public static final Executor MAX_PRIO_SINGLE_THREADED_EXECUTOR =
            Executors.newSingleThreadExecutor(threadFactory("max-prio", Thread.MAX_PRIORITY));

    public static void runOnSingleThreadPool(Runnable runnable) {
        SINGLE_THREADED_EXECUTOR.execute(runnable);
    }

    public static void runOnMaxPrioSingleThreadPool(Runnable runnable) {
        MAX_PRIO_SINGLE_THREADED_EXECUTOR.execute(runnable);
    }

    private static ThreadFactory threadFactory(final String name, final int priority) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "AsyncUtil-" + name);
                thread.setPriority(priority);
                // Daemon threads do not keep the JVM alive once only they remain.
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
