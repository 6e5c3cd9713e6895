package com.lanrilor.iiot.apps.storemanagement.common;

import com.lanrilor.snest.engine.utils.ConfigUtils;

import java.time.format.DateTimeFormatter;
import java.util.regex.Pattern;

public class StoreConstant {
    public final static String IIOT_STORE_MANAGEMENT = "iiot_store_management";
    /**
     * Not final; assigned at runtime, so it holds null until set.
     */
    public static String DEPLOYMENT;
    public static String CURRENT_SERVICE_NAME;
    public static String CURRENT_REPLICA_NAME;
    /**
     * The four measurement names below are this prefix plus a type suffix, e.g.
     * "device_tag_value_int".
     */
    public final static String MEASUREMENT_PREFIX = "device_tag_value_";
    public final static String MEASUREMENT_STRING = MEASUREMENT_PREFIX + "string";
    public final static String MEASUREMENT_BOOLEAN = MEASUREMENT_PREFIX + "boolean";
    public final static String MEASUREMENT_INT = MEASUREMENT_PREFIX + "int";
    public final static String MEASUREMENT_DOUBLE = MEASUREMENT_PREFIX + "double";
    /**
     * Used as the BINARY width of current_value in the string table schema; changing it changes
     * created table layouts.
     */
    public final static int DB_STRING_MAX_LENGTH = 40960;
    /**
     * Each schema begins with a space so it can be appended directly after a table name; all share
     * the same columns and tag, differing only in the current_value type.
     */
    public final static String TABLE_STRING_SCHEMA = " (time TIMESTAMP,ts TIMESTAMP,cloud_ts TIMESTAMP,qs TINYINT,current_value BINARY(" + DB_STRING_MAX_LENGTH + "))" + " TAGS (custom_property_id BINARY(128))";
    public final static String TABLE_BOOLEAN_SCHEMA = " (time TIMESTAMP,ts TIMESTAMP,cloud_ts TIMESTAMP,qs TINYINT,current_value BOOL)" + " TAGS (custom_property_id BINARY(128))";
    public final static String TABLE_INT_SCHEMA = " (time TIMESTAMP,ts TIMESTAMP,cloud_ts TIMESTAMP,qs TINYINT,current_value BIGINT)" + " TAGS (custom_property_id BINARY(128))";
    public final static String TABLE_DOUBLE_SCHEMA = " (time TIMESTAMP,ts TIMESTAMP,cloud_ts TIMESTAMP,qs TINYINT,current_value DOUBLE)" + " TAGS (custom_property_id BINARY(128))";
    public final static String IIOT_STORE_CONFIG = "iiot_store_config";
    public final static String IIOT_DB_CONFIG = "iiot_db_config";
    public final static String IIOT_LOG_LOKI = "iiot_log_loki";
    public final static String IIOT_REDIS_UTILS = "redis_utils";
    public final static String IIOT_SYSTEM_CONFIGURATION = "iiot_system_configuration";
    public final static String IIOT_TASK_SCHEDULER = "iiot_task_scheduler";
    public final static String IIOT_WARM_EXPIRE_ARCHIVE_INSTANCE = "iiot_warm_expire_archive_instance";
    public final static String IIOT_COLD_EXPIRE_ARCHIVE_INSTANCE = "iiot_cold_expire_archive_instance";
    public final static String IIOT_WARM_EXPIRE_ARCHIVE_RECORD = "iiot_warm_expire_archive_record";
    public final static String IIOT_COLD_EXPIRE_ARCHIVE_RECORD = "iiot_cold_expire_archive_record";
    public static final String MODEL_IIOT_COLD_EXPIRE_DATA_ARCHIVE_RECORD = "iiot_cold_tag_value_expire_archive_record";
    /**
     * 历史数据过期归档工作目录
     */
    public static final String EXPIRE_DATA_ARCHIVE_WORK_DIR = ConfigUtils.getOrDefault("expire.archive.work.dir", "/tmp/expireArchive");
    public static final DateTimeFormatter DATE_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    public static final DateTimeFormatter SECOND_DTF = DateTimeFormatter.ofPattern("HH:mm:ss");
    public static final DateTimeFormatter DATE_SECOND_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    public static final DateTimeFormatter DATE_TIME_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    public static final DateTimeFormatter TIMESTAMP_DTF = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
    /**
     * An hour-only offset string, applied as UTC+8 when parsed by ZoneOffset.of.
     */
    public static final String ZONE_OFFSET = "+8";
    /**
     * 6*60*60 = 21600 seconds, i.e. six hours; the read and write timeouts below use the same
     * value.
     */
    public static final int CONNECTION_TIMEOUT_SECONDS = 6*60*60;
    public static final int READ_TIMEOUT_SECONDS = 6*60*60;
    public static final int WRITE_TIMEOUT_SECONDS = 6*60*60;
    public static final int RETRY_COUNT = 3;
    public static final String TD_TBNAME = "tbname";
    public static final String TD_TAG = "TAG";
    public static final String TD_FIELD = "FIELD";
    public static final String TD_STORE_PROXY_URL = "tdstore_proxy_url";
    /**
     * KEY_ constants are configuration keys; each DEFAULT_ constant is the string value used when
     * the key is absent, and callers must parse numeric ones.
     */
    public static final String KEY_EXPIRE_ARCHIVE_ENABLE = "expire_archive.enable";
    public static final String DEFAULT_EXPIRE_ARCHIVE_ENABLE = "true";
    public static final String KEY_EXPIRE_ARCHIVE_TIMEOUT = "expire_archive_instance.timeout";
    /**
     * Timeout default "1440", which as minutes is one day.
     */
    public static final String DEFAULT_EXPIRE_ARCHIVE_TIMEOUT = "1440";
    public static final String KEY_MAX_WARM_RETENTION_POLICY = "expire_archive_instance.max_warm_retention_policy";
    /**
     * Retention defaults pair as ranges: warm between 10 and 2000, cold between 0 and 3650; keep
     * each minimum below its maximum.
     */
    public static final String DEFAULT_MAX_WARM_RETENTION_POLICY = "2000";
    public static final String KEY_MIN_WARM_RETENTION_POLICY = "expire_archive_instance.min_warm_retention_policy";
    public static final String DEFAULT_MIN_WARM_RETENTION_POLICY = "10";
    public static final String KEY_MAX_COLD_RETENTION_POLICY = "expire_archive_instance.max_cold_retention_policy";
    public static final String DEFAULT_MAX_COLD_RETENTION_POLICY = "3650";
    public static final String KEY_MIN_COLD_RETENTION_POLICY = "expire_archive_instance.min_cold_retention_policy";
    public static final String DEFAULT_MIN_COLD_RETENTION_POLICY = "0";
    public static final String KEY_WARM_EXPIRE_ARCHIVE_WORKDIR = "expire_archive_instance.workdir";
    public static final String DEFAULT_WARM_EXPIRE_ARCHIVE_WORKDIR = "/tmp/expireArchiveWorkdir";
    public static final String KEY_MAX_AUTO_RETRY_NUM = "expire_archive_instance.max_auto_retry_num";
    public static final String DEFAULT_MAX_AUTO_RETRY_NUM = "3";
    public static final String KEY_COLD_EXPIRE_ARCHIVE_BUCKET = "expire_archive_instance.bucket";
    public static final String DEFAULT_COLD_EXPIRE_ARCHIVE_BUCKET = "store-management-archive";
    public final static String KEY_WARM_EXPIRE_ARCHIVE_EXECUTE_TIME = "expire_archive_instance.warm_execute_time";
    /**
     * Daily execution times use the HH:mm:ss form matching SECOND_DTF.
     */
    public final static String DEFAULT_WARM_EXPIRE_ARCHIVE_EXECUTE_TIME = "00:10:00";
    public final static String KEY_COLD_EXPIRE_ARCHIVE_EXECUTE_TIME = "expire_archive_instance.cold_execute_time";
    public final static String DEFAULT_COLD_EXPIRE_ARCHIVE_EXECUTE_TIME = "00:10:00";
    public final static String KEY_EXPIRE_ARCHIVE_BATCH_QUERY_SECONDS = "expire_archive_instance.batch_query_seconds";
    public final static String DEFAULT_EXPIRE_ARCHIVE_BATCH_QUERY_SECONDS = "60";
    public final static String KEY_EXPIRE_ARCHIVE_BATCH_FETCH_SIZE = "expire_archive_instance.batch_fetch_size";
    /**
     * "100000" rows per fetch; the batch query window default is "60" seconds.
     */
    public final static String DEFAULT_EXPIRE_ARCHIVE_BATCH_FETCH_SIZE = "100000";
    /**
     * Matches keys like "influxdb.cluster.node3.endpoint"; group 1 captures the node number
     * digits.
     */
    public final static Pattern PATTERN_INFLUXDB_ENDPOINT = Pattern.compile("^influxdb\\.cluster\\.node(\\d+)\\.endpoint$");
    public final static String DS_TYPE = "type";
    public final static String DS_URL = "url";
    public final static String DS_USER = "username";
    public final static String DS_PASSWORD = "password";
    public final static String DS_DATABASE = "database";
    public final static String DS_TABLE = "table";
    public final static String MINIO_ENDPOINT = "minio.endpoint";
    public final static String MINIO_ACCESS_KEY = "minio.accessKey";
    public final static String MINIO_SECRET_KEY = "minio.secretKey";
    public final static String MINIO_BUCKET = "minio.bucketName";
    /**
     * Archive uploads are sent with the gzip content type.
     */
    public final static String MINIO_UPLOAD_CONTENT_TYPE = "application/gzip";
    
    public static class RedisKey {
        public static final String STORE_MODEL_ASYNC_CHANNEL = "iiot:queue:data:store_model";
        public static final String WARM_EXPIRE_ARCHIVE_LOCK = "iiot:store_management:warm_expire_archive_lock";
        public static final String COLD_EXPIRE_ARCHIVE_LOCK = "iiot:store_management:cold_expire_archive_lock";
        public static final String WARM_EXPIRE_ARCHIVE_RETRY_LOCK = "iiot:store_management:warm_expire_archive_retry_lock";
        public static final String COLD_EXPIRE_ARCHIVE_RETRY_LOCK = "iiot:store_management:cold_expire_archive_retry_lock";
        /**
         * Lock TTL 120000, which as milliseconds is two minutes; all four archive locks share it.
         */
        public static final int EXPIRE_ARCHIVE_LOCK_TTL = 120000;
        public static final String SYSTEM_CONFIGURATION_MAP = "iiot:system_configuration:map";
    }
}
