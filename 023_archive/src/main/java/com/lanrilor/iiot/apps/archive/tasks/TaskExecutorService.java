/*
 * Holds one process-wide fixed thread pool, created lazily on the first getExecutorService call
 * through a holder class. Its size comes from the dataArchive.executor.size setting and defaults
 * to 16 threads.
 */
package com.lanrilor.iiot.apps.archive.tasks;

import com.lanrilor.snest.engine.utils.ConfigUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutorService {
    private static class SingletonHelper {
        private static final int THREAD_POOL_SIZE = ConfigUtils.getInt("dataArchive.executor.size", 16);
        private static final ExecutorService INSTANCE = Executors.newFixedThreadPool(THREAD_POOL_SIZE);

        public static ExecutorService getInstance() {
            return INSTANCE;
        }
    }

    public static ExecutorService getExecutorService() {
        return SingletonHelper.getInstance();
    }
}
