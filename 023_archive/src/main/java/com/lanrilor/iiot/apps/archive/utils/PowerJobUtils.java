/*
 * Builds two lazily created singletons for a job-scheduling service: a PowerJobClient for calling
 * the server and a PowerJobWorker that registers this process as an executor. Each lives in its
 * own nested holder class, so its settings are read from ConfigUtils and the object is built only
 * on the first call to getClient or getWorker. The JVM's class-initialisation rules make that
 * happen once and thread-safely. Both holders read the same server-address and app-name keys, so
 * by default the client and the worker target the same application.
 */
package com.lanrilor.iiot.apps.archive.utils;

import com.lanrilor.snest.engine.utils.ConfigUtils;

import java.util.Arrays;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.powerjob.client.PowerJobClient;
import tech.powerjob.common.enums.Protocol;
import tech.powerjob.worker.PowerJobWorker;
import tech.powerjob.worker.common.PowerJobWorkerConfig;
import tech.powerjob.worker.common.constants.StoreStrategy;

/**
 * 调度中心工具类
 */
public class PowerJobUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(PowerJobUtils.class);

    //PowerJobClient单例
    private static class SingletonClientHelper {
        private static final String SERVER_ADDRESS;
        private static final String APP_NAME;
        private static final String APP_PASSWORD;
        private static final PowerJobClient INSTANCE;

        static {
            // Each value is read once, during holder initialisation; later config changes are not
            // seen by this client.
            SERVER_ADDRESS = ConfigUtils.getOrDefault("powerjob.worker.server-address", "powerjob-server:7700");
            APP_NAME = ConfigUtils.getOrDefault("powerjob.worker.data-archive-app-name", "data_archive_app");
            APP_PASSWORD = ConfigUtils.getOrDefault("powerjob.worker.data-archive-app-password", "data_archive_app");

            // The whole address string becomes one list entry here; unlike the worker, it is not
            // split on commas.
            INSTANCE = new PowerJobClient(Collections.singletonList(SERVER_ADDRESS), APP_NAME, APP_PASSWORD);
        }

        /**
         * The first call loads SingletonClientHelper and runs its static block; later calls return
         * the same instance.
         */
        public static PowerJobClient getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Callers must handle a null return, which this method gives when the catch branch is taken.
     */
    public static PowerJobClient getClient() {
        try {
            return SingletonClientHelper.getInstance();
        } catch (Exception e) {
            LOGGER.error("初始化【PowerJobClient】失败", e);
            return null;
        }
    }

    //PowerJobWorker单例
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
        private static final PowerJobWorker INSTANCE;

        static {
            APP_NAME = ConfigUtils.getOrDefault("powerjob.worker.data-archive-app-name", "data_archive_app");
            PROTOCOL = ConfigUtils.getOrDefault("powerjob.worker.protocol", "http");
            SERVER_ADDRESS = ConfigUtils.getOrDefault("powerjob.worker.server-address", "powerjob-server:7700");
            PORT = ConfigUtils.getInt("powerjob.worker.data-archive-app-port", 27777);
            STORE_STRATEGY = ConfigUtils.getOrDefault("powerjob.worker.store-strategy", "DISK");
            MAX_RESULT_LENGTH = ConfigUtils.getInt("powerjob.worker.max-result-length", 8192);
            MAX_APPENDED_WF_CONTEXT_LENGTH = ConfigUtils.getInt("powerjob.worker.max-appended-wf-context-length", 8192);
            MAX_LIGHTWEIGHT_TASK_NUM = ConfigUtils.getInt("powerjob.worker.max-lightweight-task-num", 1024);
            MAX_HEAVYWEIGHT_TASK_NUM = ConfigUtils.getInt("powerjob.worker.max-heavyweight-task-num", 64);
            HEALTH_REPORT_INTERVAL = ConfigUtils.getInt("powerjob.worker.health-report-interval", 10);

            // This must stay after all the assignments above, because getWorkerConfig reads those
            // fields; called earlier, it would see null strings and zero ints.
            INSTANCE = new PowerJobWorker(getWorkerConfig());
        }

        private static PowerJobWorkerConfig getWorkerConfig() {
            PowerJobWorkerConfig config = new PowerJobWorkerConfig();

            config.setAppName(APP_NAME);
            config.setProtocol(Protocol.of(PROTOCOL));
            // A value such as "a:7700,b:7700" yields two server addresses; entries are not
            // trimmed, so spaces after commas stay in the addresses.
            config.setServerAddress(Arrays.asList(SERVER_ADDRESS.split(",")));
            config.setPort(PORT);

            // The value must match a StoreStrategy constant name exactly, including case. The
            // default "DISK" must therefore equal the constant's real name, or valueOf throws and
            // the worker singleton fails to initialise.
            config.setStoreStrategy(StoreStrategy.valueOf(STORE_STRATEGY));

            config.setMaxResultLength(MAX_RESULT_LENGTH);
            config.setMaxAppendedWfContextLength(MAX_APPENDED_WF_CONTEXT_LENGTH);
            config.setMaxLightweightTaskNum(MAX_LIGHTWEIGHT_TASK_NUM);
            config.setMaxHeavyweightTaskNum(MAX_HEAVYWEIGHT_TASK_NUM);

            // The configured integer is passed on unchanged, with no unit conversion or range
            // check here.
            config.setHealthReportInterval(HEALTH_REPORT_INTERVAL);

            return config;
        }

        /**
         * Loading this holder builds the worker from its configuration the first time only.
         */
        public static PowerJobWorker getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Mirrors getClient: the worker is created on first use, and callers must check for null.
     */
    public static PowerJobWorker getWorker() {
        try {
            return SingletonWorkerHelper.getInstance();
        } catch (Exception e) {
            LOGGER.error("初始化【PowerJobWorker】失败", e);
            return null;
        }
    }

}
