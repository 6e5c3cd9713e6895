/*
 * Shared constants for the store-management app: model names, per-type measurement names with
 * their matching TDengine table schemas, date formats, timeouts, configuration keys paired with
 * string defaults, data-source and MinIO property keys, and Redis keys. Three fields are non-final
 * statics that start as null, so readers must handle null until they are set.
 */
package com.lanrilor.iiot.apps.storemanagement.common;

import java.time.format.DateTimeFormatter;
import java.util.regex.Pattern;

public class StoreConstant {
    public static final String IIOT_STORE_MANAGEMENT = "iiot_store_management";
    /**
     * Unlike every other field here, these three can be reassigned at runtime and hold null until
     * then.
     */
    public static String DEPLOYMENT = null;
    public static String CURRENT_SERVICE_NAME = null;
    public static String CURRENT_REPLICA_NAME = null;

    /**
     * Each of the four measurement names below equals this prefix plus a type suffix: string,
     * boolean, int or double.
     */
    public static final String MEASUREMENT_PREFIX = "device_tag_value_";
    public static final String MEASUREMENT_STRING = "device_tag_value_string";
    public static final String MEASUREMENT_BOOLEAN = "device_tag_value_boolean";
    public static final String MEASUREMENT_INT = "device_tag_value_int";
    public static final String MEASUREMENT_DOUBLE = "device_tag_value_double";

    /**
     * This equals the BINARY(40960) width of current_value in TABLE_STRING_SCHEMA, so the two have
     * to change together.
     */
    public static final int TDENGINE_STRING_MAX_LENGTH = 40960;
    /**
     * Each schema starts with a space so it can be appended right after a table name. The four
     * schemas share the time, ts, cloud_ts and qs columns and the custom_property_id tag, and
     * differ only in the type of current_value.
     */
    public static final String TABLE_STRING_SCHEMA = " (time TIMESTAMP,ts BIGINT,cloud_ts BIGINT,qs BINARY(64),current_value BINARY(40960)) TAGS (custom_property_id BINARY(128))";
    public static final String TABLE_BOOLEAN_SCHEMA = " (time TIMESTAMP,ts BIGINT,cloud_ts BIGINT,qs BINARY(64),current_value BOOL) TAGS (custom_property_id BINARY(128))";
    public static final String TABLE_INT_SCHEMA = " (time TIMESTAMP,ts BIGINT,cloud_ts BIGINT,qs BINARY(64),current_value BIGINT) TAGS (custom_property_id BINARY(128))";
    public static final String TABLE_DOUBLE_SCHEMA = " (time TIMESTAMP,ts BIGINT,cloud_ts BIGINT,qs BINARY(64),current_value DOUBLE) TAGS (custom_property_id BINARY(128))";

    public static final String IIOT_STORE_CONFIG = "iiot_store_config";
    public static final String IIOT_DB_CONFIG = "iiot_db_config";
    public static final String IIOT_LOG_LOKI = "iiot_log_loki";
    public static final String IIOT_REDIS_UTILS = "redis_utils";
    public static final String IIOT_SYSTEM_CONFIGURATION = "iiot_system_configuration";

    public static final String IIOT_TASK_SCHEDULER = "iiot_task_scheduler";

    public static final String IIOT_WARM_EXPIRE_ARCHIVE_INSTANCE = "iiot_warm_expire_archive_instance";
    public static final String IIOT_COLD_EXPIRE_ARCHIVE_INSTANCE = "iiot_cold_expire_archive_instance";
    public static final String IIOT_WARM_EXPIRE_ARCHIVE_RECORD = "iiot_warm_expire_archive_record";
    public static final String IIOT_COLD_EXPIRE_ARCHIVE_RECORD = "iiot_cold_expire_archive_record";

    /**
     * DateTimeFormatter is immutable, so one static instance serves every thread. DATE_SECOND_DTF
     * matches the "yyyy-MM-dd HH:mm:ss" pattern of the execute time properties, and DATE_TIME_DTF
     * matches the millisecond pattern of the archive window properties.
     */
    public static final DateTimeFormatter DATE_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    public static final DateTimeFormatter SECOND_DTF = DateTimeFormatter.ofPattern("HH:mm:ss");
    public static final DateTimeFormatter DATE_SECOND_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    public static final DateTimeFormatter DATE_TIME_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    public static final DateTimeFormatter TIMESTAMP_DTF = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
    /**
     * The short one-digit hour form: if parsed with ZoneOffset.of, "+8" becomes +08:00.
     */
    public static final String ZONE_OFFSET = "+8";

    /**
     * 6 * 60 * 60 = 21600 seconds, which is six hours, for each of the connection, read and write
     * timeouts.
     */
    public static final int CONNECTION_TIMEOUT_SECONDS = 6 * 60 * 60;
    public static final int READ_TIMEOUT_SECONDS = 6 * 60 * 60;
    public static final int WRITE_TIMEOUT_SECONDS = 6 * 60 * 60;
    public static final int RETRY_COUNT = 3;

    public static final String TD_TBNAME = "tbname";
    public static final String TD_TAG = "TAG";
    public static final String TD_FIELD = "FIELD";

    /**
     * Each KEY_ constant is followed by its DEFAULT_ value. All defaults are strings, so numeric
     * ones such as "1440" or "100000", and the boolean "true", have to be parsed by whoever reads
     * them.
     */
    public static final String KEY_EXPIRE_ARCHIVE_ENABLE = "expire_archive.enable";
    public static final String DEFAULT_EXPIRE_ARCHIVE_ENABLE = "true";
    public static final String KEY_EXPIRE_ARCHIVE_TIMEOUT = "expire_archive_instance.timeout";
    public static final String DEFAULT_EXPIRE_ARCHIVE_TIMEOUT = "1440";
    public static final String KEY_MAX_WARM_RETENTION_POLICY = "expire_archive_instance.max_warm_retention_policy";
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
    public static final String KEY_WARM_EXPIRE_ARCHIVE_EXECUTE_TIME = "expire_archive_instance.warm_execute_time";
    /**
     * Warm and cold execute times default to the same "HH:mm:ss" value, in the shape SECOND_DTF
     * parses.
     */
    public static final String DEFAULT_WARM_EXPIRE_ARCHIVE_EXECUTE_TIME = "00:10:00";
    public static final String KEY_COLD_EXPIRE_ARCHIVE_EXECUTE_TIME = "expire_archive_instance.cold_execute_time";
    public static final String DEFAULT_COLD_EXPIRE_ARCHIVE_EXECUTE_TIME = "00:10:00";
    public static final String KEY_EXPIRE_ARCHIVE_BATCH_QUERY_SECONDS = "expire_archive_instance.batch_query_seconds";
    public static final String DEFAULT_EXPIRE_ARCHIVE_BATCH_QUERY_SECONDS = "60";
    public static final String KEY_EXPIRE_ARCHIVE_BATCH_FETCH_SIZE = "expire_archive_instance.batch_fetch_size";
    public static final String DEFAULT_EXPIRE_ARCHIVE_BATCH_FETCH_SIZE = "100000";

    /**
     * Matches keys such as "influxdb.cluster.node3.endpoint", where group 1 captures "3". The ^
     * and $ anchors reject any text before or after, and \d+ requires at least one digit.
     */
    public static final Pattern PATTERN_INFLUXDB_ENDPOINT = Pattern.compile("^influxdb\\.cluster\\.node(\\d+)\\.endpoint$");

    /**
     * Keys for entries in a data-source settings map; the value under DS_TYPE can be resolved with
     * DataSourceType.
     */
    public static final String DS_TYPE = "type";
    public static final String DS_URL = "url";
    public static final String DS_USER = "username";
    public static final String DS_PASSWORD = "password";
    public static final String DS_DATABASE = "database";
    public static final String DS_TABLE = "table";

    /**
     * The first four are property keys. MINIO_UPLOAD_CONTENT_TYPE is a MIME value rather than a
     * key.
     */
    public static final String MINIO_ENDPOINT = "minio.endpoint";
    public static final String MINIO_ACCESS_KEY = "minio.accessKey";
    public static final String MINIO_SECRET_KEY = "minio.secretKey";
    public static final String MINIO_BUCKET = "minio.bucketName";
    public static final String MINIO_UPLOAD_CONTENT_TYPE = "application/gzip";

    /**
     * Warm and cold tiers each get their own archive lock key and retry lock key, so a run and a
     * retry for the same tier never share a key. The queue channel sits outside the
     * store_management namespace that the lock keys use.
     */
    public static class RedisKey {
        public static final String STORE_MODEL_ASYNC_CHANNEL = "iiot:queue:data:store_model";
        public static final String WARM_EXPIRE_ARCHIVE_LOCK = "iiot:store_management:warm_expire_archive_lock";
        public static final String COLD_EXPIRE_ARCHIVE_LOCK = "iiot:store_management:cold_expire_archive_lock";
        public static final String WARM_EXPIRE_ARCHIVE_RETRY_LOCK = "iiot:store_management:warm_expire_archive_retry_lock";
        public static final String COLD_EXPIRE_ARCHIVE_RETRY_LOCK = "iiot:store_management:cold_expire_archive_retry_lock";
        /**
         * The value is a bare int; its time unit is fixed by the code that applies it.
         */
        public static final int EXPIRE_ARCHIVE_LOCK_TTL = 120;
    }
}
