/*
 * Lazily builds one shared PowerJob client from the server address, app name and app password in
 * configuration. A holder class that the JVM initializes on the first getPowerJobClient call makes
 * every call return the same instance.
 */
package com.lanrilor.iiot.apps.backup.utils;

import com.lanrilor.snest.engine.utils.ConfigUtils;

import java.util.Collections;

import tech.powerjob.client.PowerJobClient;

/**
 * PowerJob Client工具
 */
public class PowerJobClientUtils {
    /**
     * 内部类实现单例
     */
    private static class SingletonHelper {
        private static final String SERVER_ADDRESS;
        private static final String APP_NAME;
        private static final String APP_PASSWORD;
        private static final PowerJobClient INSTANCE;

        static {
            SERVER_ADDRESS = ConfigUtils.get("powerjob.worker.server-address");
            APP_NAME = ConfigUtils.get("powerjob.worker.data-backup-app-name");
            APP_PASSWORD = ConfigUtils.get("powerjob.worker.data-backup-app-password");
            // The whole server-address value becomes a single list entry, without splitting. If
            // construction throws, the holder class fails to initialize and later calls fail too.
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
    public static PowerJobClient getPowerJobClient() {
        return SingletonHelper.getInstance();
    }
}
