package com.lanrilor.iiot.apps.storemanagement.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 任务执行器线程池
 */
public class TaskExecutor {

    /**
     * Holder class: the 16-thread pool is built once, on the first call, and every caller shares
     * it.
     */
    private static class SingletonHelper {
        private static final ExecutorService INSTANCE = Executors.newFixedThreadPool(16);
    }

    public static ExecutorService getExecutorService() {
        return SingletonHelper.INSTANCE;
    }
}
