/*
 * Supplies one process-wide fixed-size thread pool, sized from system configuration when the pool
 * is first requested.
 */
package com.lanrilor.iiot.apps.archive.tasks;

import com.lanrilor.iiot.apps.archive.utils.SysConfigUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskExecutorService {

    private static final Logger LOGGER = LoggerFactory.getLogger(TaskExecutorService.class);

    /**
     * This holder class is initialised only on the first getExecutorService call, so the
     * configuration lookup and pool creation happen lazily and once, with JVM class initialisation
     * making that thread-safe.
     */
    private static class SingletonHelper {
        private static final ExecutorService INSTANCE = Executors.newFixedThreadPool(getExecutorSize());

        public static ExecutorService getInstance() {
            return INSTANCE;
        }

        public static int getExecutorSize() {
            try {
                String strExecutorSize = SysConfigUtils.getByKeyOrDefaultAsync("data_archive_task.executor_size", "16");
                return Integer.parseInt(strExecutorSize);
            } catch (Exception e) {
                LOGGER.error("数据归档系统配置参数【{}】异常，使用默认值【{}】", "data_archive_task.executor_size", "16");
                return Integer.parseInt("16");
            }
        }
    }

    public static ExecutorService getExecutorService() {
        return SingletonHelper.getInstance();
    }
}
