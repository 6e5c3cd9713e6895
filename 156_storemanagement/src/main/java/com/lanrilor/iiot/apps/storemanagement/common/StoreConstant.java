/*
 * Holds the constants shared by the store management service: measurement names, TDengine table
 * schema fragments, date formatters, model and storage-engine names, and Redis keys. Most values
 * are compile-time constants. DEPLOYMENT is a mutable static that Startup.startUp assigns from the
 * engine run mode, so it is null until that call. The expire-archive work directory is read from
 * configuration once, when the class is initialised, and defaults to /tmp/expireArchive.
 */
package com.lanrilor.iiot.apps.storemanagement.common;

import com.lanrilor.snest.engine.utils.ConfigUtils;

import java.time.format.DateTimeFormatter;

public class StoreConstant {

    /**
     * These four measurement names match the four TABLE_*_SCHEMA fragments below, whose
     * current_value columns are BINARY, BOOL, BIGINT and DOUBLE.
     */
    public static final String MEASUREMENT_STRING = "device_tag_value_string";
    public static final String MEASUREMENT_BOOLEAN = "device_tag_value_boolean";
    public static final String MEASUREMENT_INT = "device_tag_value_int";
    public static final String MEASUREMENT_DOUBLE = "device_tag_value_double";

    // TDengine 字符串类型的最大长度
    public static final int TDENGINE_STRING_MAX_LENGTH = 40 * 1024;

    /**
     * tag事实表公共SCHEMA Start
     **/
    public static final String TABLE_STRING_SCHEMA = " (" +
                                                     "time TIMESTAMP," +
                                                     "entity_name BINARY(64)," +
                                                     "name BINARY(64)," +
                                                     "ts BIGINT," +
                                                     "cloud_ts BIGINT," +
                                                     "qs BINARY(64)," +

                                                     "current_value BINARY(" + TDENGINE_STRING_MAX_LENGTH + ")" +
                                                     ") TAGS (entity_id BINARY(64), custom_property_id BINARY(128))";
    /**
     * This fragment has the same columns and TAGS clause as the string schema; only current_value
     * differs, here BOOL. Each fragment begins with a space and an opening parenthesis, so it can
     * be appended straight after a table name. In TDengine syntax the TAGS clause declares tag
     * columns, entity_id and custom_property_id, that are held per subtable rather than per row.
     */
    public static final String TABLE_BOOLEAN_SCHEMA = " (" +
                                                      "time TIMESTAMP," +
                                                      "entity_name BINARY(64)," +
                                                      "name BINARY(64)," +
                                                      "ts BIGINT," +
                                                      "cloud_ts BIGINT," +
                                                      "qs BINARY(64)," +

                                                      "current_value BOOL" +
                                                      ") TAGS (entity_id BINARY(64), custom_property_id BINARY(128))";

    /**
     * Here current_value is BIGINT, so integer values are stored as 64-bit signed numbers.
     */
    public static final String TABLE_INT_SCHEMA = " (" +
                                                  "time TIMESTAMP," +
                                                  "entity_name BINARY(64)," +
                                                  "name BINARY(64)," +
                                                  "ts BIGINT," +
                                                  "cloud_ts BIGINT," +
                                                  "qs BINARY(64)," +

                                                  "current_value BIGINT" +
                                                  ") TAGS (entity_id BINARY(64), custom_property_id BINARY(128))";

    /**
     * Here current_value is DOUBLE. TDENGINE_STRING_MAX_LENGTH, which is 40 * 1024 = 40960, sizes
     * only the string schema's current_value.
     */
    public static final String TABLE_DOUBLE_SCHEMA = " (" +
                                                     "time TIMESTAMP," +
                                                     "entity_name BINARY(64)," +
                                                     "name BINARY(64)," +
                                                     "ts BIGINT," +
                                                     "cloud_ts BIGINT," +
                                                     "qs BINARY(64)," +

                                                     "current_value DOUBLE" +
                                                     ") TAGS (entity_id BINARY(64), custom_property_id BINARY(128))";

    /**
     * 部署模式
     * SINGLE   单机
     */
    public static String DEPLOYMENT = null;

    // 格式器
    public static final DateTimeFormatter DATE_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * DateTimeFormatter is immutable and thread-safe, so these shared statics can be used from any
     * thread. This pattern produces 23 characters: 10 for the date, 1 for the space and 12 for the
     * time with milliseconds.
     */
    public static final DateTimeFormatter DATE_TIME_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * This compact form has no separators and is always 17 digits long: 4+2+2+2+2+2+3.
     */
    public static final DateTimeFormatter TIMESTAMP_DTF = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
    public static final String ZONE_OFFSET = "+8";


    // 模型
    public static final String MODEL_IIOT_STORE_CONFIG = "iiot_store_config";
    /**
     * Model names are looked up through the engine meta; Startup uses the store config and Redis
     * ones this way.
     */
    public static final String MODEL_IIOT_DB_CONFIG = "iiot_db_config";
    public static final String MODEL_IIOT_REDIS_UTILS = "redis_utils";
    public static final String MODEL_IIOT_WARM_EXPIRE_DATA_ARCHIVE_RECORD = "iiot_warm_tag_value_expire_archive_record";
    public static final String MODEL_IIOT_COLD_EXPIRE_DATA_ARCHIVE_RECORD = "iiot_cold_tag_value_expire_archive_record";

    // 存储引擎
    public static final String STORE_TDENGINE = "iiot_tdengine";
    /**
     * STORE_TDENGINE, just above, has the same text as DataSourceType.TDENGINE's second label, so
     * DataSourceType.ofL2 maps it back to that constant. No DataSourceType label equals this
     * InfluxDB name, so ofL2 returns NULL for it.
     */
    public static final String STORE_INFLUXDB = "iiot_influxdb";

    /**
     * These are the names of TDengine's built-in system databases.
     */
    public static final String TD_INFORMATION_SCHEMA_DB = "information_schema";
    public static final String TD_PERFORMANCE_SCHEMA_DB = "performance_schema";

    // 存储管理 执行器大小
    public static final int STORE_MANAGEMENT_EXECUTOR_SIZE = 8;

    /**
     * 历史数据过期归档工作目录
     */
    public static final String EXPIRE_DATA_ARCHIVE_WORK_DIR = ConfigUtils.getOrDefault("expire.archive.work.dir", "/tmp/expireArchive");

    /**
     * This is the fallback bucket name for expire-archive output.
     */
    public static final String DEFAULT_EXPIRE_ARCHIVE_BUCKET_NAME = "store-management-archive";

    /**
     * Redis
     */
    public static class RedisKey {
        // sub
        public static final String STORE_MODEL_ASYNC_CHANNEL = "iiot:queue:data:store_model";

        // 温数据过期归档任务
        public static final String WARM_TAG_VALUE_EXPIRE_ARCHIVE_TASK = "iiot:store_management:warm_tag_value_expire_archive_task";
        // 冷数据过期归档任务
        public static final String COLD_TAG_VALUE_EXPIRE_ARCHIVE_TASK = "iiot:store_management:cold_tag_value_expire_archive_task";
    }

}
