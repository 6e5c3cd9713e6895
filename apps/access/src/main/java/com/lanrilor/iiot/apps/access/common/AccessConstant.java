/*
 * Shared constants and mutable static fields; Startup fills the four non-final strings at launch,
 * and KeyLogUtils reads two of them as log labels.
 */
package com.lanrilor.iiot.apps.access.common;

import java.io.File;

public class AccessConstant {

    public static class RedisKey {
        public final static String MESSAGE_FILE_KEY = "iiot:file:message:%s";
    }

    public static String CURRENT_APP_NAME;

    public static String DEPLOYMENT;

    public static String CURRENT_SERVICE_NAME;

    public static String CURRENT_REPLICA_NAME;

    /**
     * Built with File.separator, for example "/tempFile/apps" on Unix.
     */
    public final static String TEMP_DIR = File.separator + "tempFile" + File.separator + "apps";

    public final static String SINGLE_SERVICE_NAME = "server";
}
