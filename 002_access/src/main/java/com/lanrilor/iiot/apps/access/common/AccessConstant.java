/*
 * Holds shared constants and process-wide name fields; the name fields start null and are read by
 * the logging and file helpers.
 */
package com.lanrilor.iiot.apps.access.common;

import java.io.File;

/**
 * 一些常量
 */
public class AccessConstant {
    public static final String TEMP_DIR = File.separator + "tempFile" + File.separator + "apps";

    /**
     * 应用名称
     */
    public static String CURRENT_APP_NAME;

    /**
     * 接入服务名称
     */
    public static String CURRENT_SERVICE_NAME;

    /**
     * 接入服务副本名称
     */
    public static String CURRENT_REPLICA_NAME;

    /**
     * 接入服务部署的集群
     */
    public static String DEPLOYMENT;

    public static class RedisKey {
        /**
         * 接入服务消息文件
         */
        public static final String MESSAGE_FILE_KEY = "iiot:file:message:%s";
    }
}
