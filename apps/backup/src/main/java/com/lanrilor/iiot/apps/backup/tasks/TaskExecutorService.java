/*
 * Hands out one shared fixed-size thread pool, built lazily by a holder class the first time
 * getExecutorService is called. Its thread count is read from the system configuration key, with
 * 16 used when lookup or parsing throws.
 */
package com.lanrilor.iiot.apps.backup.tasks;

import com.lanrilor.iiot.apps.backup.utils.SysConfigUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 任务执行器线程池服务
 * */
public class TaskExecutorService {
    private static final Logger LOGGER = LoggerFactory.getLogger(TaskExecutorService.class);


    private static class SingletonHelper {
        /**
         * The JVM initializes this holder class once, on first access, so every caller gets the
         * same pool.
         */
        private static final ExecutorService INSTANCE =
                Executors.newFixedThreadPool(getExecutorSize());

        public static ExecutorService getInstance() {
            return INSTANCE;
        }

        public static int getExecutorSize() {
            try {
                final String strExecutorSize = SysConfigUtils.getByKeyOrDefaultAsync("data_backup_task.executor_size",
                        "16");
                // A non-numeric value throws NumberFormatException here, which the catch turns
                // into the default.
                return Integer.parseInt(strExecutorSize);
            } catch (Exception e) {
                LOGGER.error("数据归档系统配置参数【{}】异常，使用默认值【{}】",
                        "data_backup_task.executor_size", "16");
                return Integer.parseInt("16");
            }

        }
    }

    public static ExecutorService getExecutorService() {
        return SingletonHelper.getInstance();
    }

}
