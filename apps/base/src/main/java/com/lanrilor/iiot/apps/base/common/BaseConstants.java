/*
 * Holds shared constants for the iiot apps: the Thing app name, datasource and configuration key
 * patterns, object storage setting keys, JVM memory pool names, a date format, Redis keys and
 * channels, and a few mutable static fields describing the running service.
 */
package com.lanrilor.iiot.apps.base.common;

import java.time.format.DateTimeFormatter;

/**
 * 基础常量
 */
public class BaseConstants {

    public static final String THING_APP_NAME = "iiot_thing";
    public static final String IIOT_REDIS_UTILS = "redis_utils";
    public static final String SOURCE_MYSQL = "mysql";
    public static final String PRODUCT_IIOT = "iiot";
    /**
     * The %s placeholder takes a name through String.format to form the property key.
     */
    public static final String MULTI_DATASOURCE_PREFIX = "iidp.bind.%s.datasource";
    public static final String IIDP_DATASOURCE_IIOT = "iidp.datasource.%s";

    public static final String IIOT_SYSTEM_CONFIGURATION = "iiot_system_configuration";
    public static final String KEY_MINIO_ENDPOINT = "minio.endpoint";
    public static final String KEY_MINIO_ACCESS_KEY = "minio.accessKey";
    public static final String KEY_MINIO_SECRET_KEY = "minio.secretKey";
    public static final String KEY_MINIO_BUCKET_NAME = "minio.bucketName";
    public static final String DEFAULT_MINIO_BUCKET_NAME = "apps";

    /**
     * Captured once when the class is first loaded, so it marks class initialisation, not the
     * moment a caller reads it.
     */
    public static final Long SERVER_START_TIME = System.currentTimeMillis();


    /**
     * These match the collector and memory pool names the JVM reports when the parallel collector
     * is in use.
     */
    public static final String PS_SCAVENGE = "PS Scavenge";
    public static final String PS_MARKSWEEP = "PS MarkSweep";
    public static final String METASPACE = "Metaspace";
    public static final String PS_EDEN_SPACE = "PS Eden Space";
    public static final String PS_SURVIVOR_SPACE = "PS Survivor Space";
    public static final String PS_OLD_GEN = "PS Old Gen";

    /**
     * DateTimeFormatter is immutable, so this one shared instance can serve all threads.
     */
    public static final DateTimeFormatter DATE_SECOND_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static final int HIGH_LIGHT_THRESHOLD = 30;

    public static String IIOT_PROMETHEUS_URL_QUERY_URL = "iiot_prometheus_query_url";


    /**
     * Not final: these start as false or null and hold whatever value is assigned at runtime.
     */
    public static boolean INSTALLED_THING_APP = false;

    public static String CURRENT_SERVICE_NAME;
    public static String CURRENT_REPLICA_NAME;
    public static String CURRENT_ENDPOINT;
    public static String DEPLOYMENT;

    public static class RedisKey {
        public static final String CONFIG_UPDATE_CHANNEL = "iiot:queue:data:config_update";
        public static final String IIOT_ENTITY_CONNECT_KEY = "iiot:entity_connect:%s";
        public static final String CLUSTER_SERVICE_MAP = "iiot:cluster:service:map";
        public static final String SERVICE_STATUS_CHANNEL = "iiotChannel:ClusterServiceStatus";
        public static final String DATA_TRANSFER_STATUS = "iiotChannel:dataTransferStatus";
        public static final String DEVICE_DISPATCH_CHANNEL = "iiotChannel:deviceDispatch";
        public static final String SYSTEM_CONFIGURATION_MAP = "iiot:system_configuration:map";
    }
}
