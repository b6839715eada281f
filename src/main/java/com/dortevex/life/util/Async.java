/*
 * Runs tasks off the calling thread, either at once on one shared cached pool or after a delay in
 * milliseconds on a new single-thread scheduler.
 */
package com.dortevex.life.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class Async {

    private static final ExecutorService cachedThreadPool = Executors.newCachedThreadPool();

    public static void run(final Runnable runnable) {
        cachedThreadPool.execute(runnable);
    }

    public static void run(final Runnable runnable, int time) {
        ScheduledExecutorService newScheduledThreadPool = Executors.newScheduledThreadPool(1);
        newScheduledThreadPool.schedule(runnable, time, TimeUnit.MILLISECONDS);
        // Shutdown still lets the already scheduled task run, then lets this scheduler's thread
        // end, so each delayed call keeps no thread alive afterwards.
        newScheduledThreadPool.shutdown();
    }
}
