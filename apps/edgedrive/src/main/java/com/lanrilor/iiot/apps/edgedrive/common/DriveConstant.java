/*
 * Shared string constants: a default version label, a local temp directory, configuration and
 * helper names, MinIO configuration keys with a default bucket, and Redis key names in the nested
 * RedisKey class.
 */
package com.lanrilor.iiot.apps.edgedrive.common;

import java.io.File;

public class DriveConstant {
    public static final String VERSION_DEFAULT = "default";
    /**
     * Built with the platform separator, so it reads /tmp/apps on Unix-like systems.
     */
    public static final String TEMP_DIR = File.separator + "tmp" + File.separator + "apps";
    public static final String IIOT_SYSTEM_CONFIGURATION = "iiot_system_configuration";

    public static final String IIOT_REDIS_UTILS = "redis_utils";

    public static final String KEY_MINIO_ENDPOINT = "minio.endpoint";
    public static final String KEY_MINIO_ACCESS_KEY = "minio.accessKey";
    public static final String KEY_MINIO_SECRET_KEY = "minio.secretKey";
    public static final String KEY_MINIO_BUCKET_NAME = "minio.bucketName";

    public static final String DEFAULT_MINIO_BUCKET_NAME = "apps";

    public static class RedisKey {

        public static final String DRIVE_UPGRADE_CHANNEL = "iiot:queue:data:drive_upgrade";

        /**
         * Format template; the %s must be filled, for example with String.format, before it is
         * used as a key.
         */
        public static final String DRIVE_BINARY_MSG_MAPPING = "iiot:queue:data:binary_mapping:drive:%s";

        public static final String SYSTEM_CONFIGURATION_MAP = "iiot:system_configuration:map";
    }
}
