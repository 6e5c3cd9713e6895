/*
 * Provides a shared PowerJob client and a shared PowerJob worker, each in its own holder class, so
 * the JVM builds it only when its getter is first called. Fetching the client never builds the
 * worker, and the reverse is also true. Both read the server address and the data backup app name
 * from configuration. These values are read once and kept for the life of the class.
 */
package com.lanrilor.iiot.apps.backup.utils;

import com.lanrilor.snest.engine.utils.ConfigUtils;

import java.util.Arrays;
import java.util.Collections;

import tech.powerjob.client.PowerJobClient;
import tech.powerjob.common.enums.Protocol;
import tech.powerjob.worker.PowerJobWorker;
import tech.powerjob.worker.common.PowerJobWorkerConfig;
import tech.powerjob.worker.common.constants.StoreStrategy;

/**
 * PowerJob工具
 */
public class PowerJobUtils {

    /**
     * 内部类实现单例
     */
    private static class SingletonClientHelper {
        private static final String SERVER_ADDRESS;
        private static final String APP_NAME;
        private static final String APP_PASSWORD;
        private static final PowerJobClient INSTANCE;

        static {
            SERVER_ADDRESS = ConfigUtils.get("powerjob.worker.server-address");
            APP_NAME = ConfigUtils.get("powerjob.worker.data-backup-app-name");
            APP_PASSWORD = ConfigUtils.get("powerjob.worker.data-backup-app-password");
            // The whole server-address value is one list entry here, while the worker below splits
            // the same value on commas.
            INSTANCE = new PowerJobClient(
                    Collections.singletonList(SERVER_ADDRESS),
                    APP_NAME, APP_PASSWORD
            );
        }

        public static PowerJobClient getInstance() {
            return INSTANCE;
        }
    }

    /**
     * 获取PowerJob Client对象
     *
     * @return PowerJob Client对象
     */
    public static PowerJobClient getClient() {
        return PowerJobUtils.SingletonClientHelper.getInstance();
    }

    /**
     * 内部类实现单例
     */
    private static class SingletonWorkerHelper {
        private static final String APP_NAME;
        private static final String PROTOCOL;
        private static final String SERVER_ADDRESS;
        private static final int PORT;
        private static final String STORE_STRATEGY;
        private static final int MAX_RESULT_LENGTH;
        private static final int MAX_APPENDED_WF_CONTEXT_LENGTH;
        private static final int MAX_LIGHTWEIGHT_TASK_NUM;
        private static final int MAX_HEAVYWEIGHT_TASK_NUM;
        private static final int HEALTH_REPORT_INTERVAL;
        private static final PowerJobWorkerConfig CONFIG;
        private static final PowerJobWorker INSTANCE;

        static {
            APP_NAME = ConfigUtils.get("powerjob.worker.data-backup-app-name");
            PROTOCOL = ConfigUtils.get("powerjob.worker.protocol");
            SERVER_ADDRESS = ConfigUtils.get("powerjob.worker.server-address");
            PORT = ConfigUtils.getInt("powerjob.worker.data-backup-app-port", 27778);
            STORE_STRATEGY = ConfigUtils.get("powerjob.worker.store-strategy");
            MAX_RESULT_LENGTH = ConfigUtils.getInt("powerjob.worker.max-result-length", 8192);
            MAX_APPENDED_WF_CONTEXT_LENGTH = ConfigUtils.getInt("powerjob.worker.max-appended-wf-context-length", 8192);
            MAX_LIGHTWEIGHT_TASK_NUM = ConfigUtils.getInt("powerjob.worker.max-lightweight-task-num", 1024);
            MAX_HEAVYWEIGHT_TASK_NUM = ConfigUtils.getInt("powerjob.worker.max-heavyweight-task-num", 64);
            HEALTH_REPORT_INTERVAL = ConfigUtils.getInt("powerjob.worker.health-report-interval", 10);
            // This must run after every field above is assigned, because getWorkerConfig reads
            // them; moving it earlier would hand the config nulls and zeros.
            CONFIG = getWorkerConfig();
            // If the worker constructor or any config step throws, the holder class fails to
            // initialize and every later getWorker call fails as well.
            INSTANCE = new PowerJobWorker(CONFIG);
        }

        private static PowerJobWorkerConfig getWorkerConfig() {
            PowerJobWorkerConfig config = new PowerJobWorkerConfig();
            config.setAppName(APP_NAME);
            config.setProtocol(Protocol.of(PROTOCOL));
            // A comma-separated value yields one address per item, e.g. "a:7700,b:7700" gives two
            // entries; spaces around the commas are kept, not trimmed.
            config.setServerAddress(Arrays.asList(SERVER_ADDRESS.split(",")));
            config.setPort(PORT);
            // store-strategy must spell a StoreStrategy constant name exactly, case included, or
            // valueOf throws IllegalArgumentException and the worker is never built.
            config.setStoreStrategy(StoreStrategy.valueOf(STORE_STRATEGY));
            config.setMaxResultLength(MAX_RESULT_LENGTH);
            config.setMaxAppendedWfContextLength(MAX_APPENDED_WF_CONTEXT_LENGTH);
            config.setMaxLightweightTaskNum(MAX_LIGHTWEIGHT_TASK_NUM);
            config.setMaxHeavyweightTaskNum(MAX_HEAVYWEIGHT_TASK_NUM);
            config.setHealthReportInterval(HEALTH_REPORT_INTERVAL);
            return config;
        }

        public static PowerJobWorker getInstance() {
            return INSTANCE;
        }
    }

    /**
     * 获取PowerJob Worker对象
     *
     * @return PowerJob Worker对象
     */
    public static PowerJobWorker getWorker() {
        return PowerJobUtils.SingletonWorkerHelper.getInstance();
    }
}
