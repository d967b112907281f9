/*
 * Runs each submitted Runnable on one shared cached thread pool, which reuses idle threads and
 * creates new ones when none are free.
 */
package com.calvoria.ha.webapp.scorpio.misc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// 在后台线程中执行任务
public class AsyncTaskExecutor {
    private static final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public static void runOnAsyncThread(Runnable runnable) {
        mExecutor.execute(runnable);
    }
}
