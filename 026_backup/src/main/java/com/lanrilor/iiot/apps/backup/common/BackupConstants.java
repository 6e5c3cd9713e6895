/*
 * Collects the fixed names and values the backup code shares instead of spelling them inline:
 * configuration keys with text defaults, table and model names, parameter and statistics keys,
 * date patterns, Redis keys and worker settings. Every field is static final except two plain
 * mutable statics, which act as process-wide state. The DECIMAL pattern ignores case and captures
 * the two numbers of a type string, so DECIMAL(10, 2) yields groups 10 and 2, while DECIMAL(10,2)
 * does not match because the regex needs at least one whitespace after the comma.
 */
package com.lanrilor.iiot.apps.backup.common;

import java.time.format.DateTimeFormatter;
import java.util.regex.Pattern;

/**
 * 数据备份常量
 */
public class BackupConstants {

    /**
     * Non-final and without an initializer, so it reads null until some code assigns it, and every
     * user of the class sees that one shared value.
     */
    public static String DEPLOYMENT;
    public static String CURRENT_REPLICA_NAME;

    // 备份任务线程池大小配置
    public static final String KEY_BACKUP_TASK_EXECUTOR_SIZE = "data_backup_task.executor_size";
    /**
     * Kept as text, like the fetch-size default below, so it can serve as a fallback for its
     * string key; it has to be parsed to a number before use.
     */
    public static final String DEFAULT_BACKUP_TASK_EXECUTOR_SIZE = "16";

    // 备份批处理查询大小配置
    public static final String KEY_BACKUP_BATCH_FETCH_SIZE = "data_backup_task.batch_fetch_size";
    /**
     * With the int insert size of 2000 that follows, rows are read in batches fifty times larger
     * than they are written (100000 / 2000 = 50).
     */
    public static final String DEFAULT_BACKUP_BATCH_FETCH_SIZE = "100000";
    // 备份批插入大小配置
    public static final int DEFAULT_BACKUP_BATCH_INSERT_SIZE = 2000;

    // 数据备份相关表
    public static final String IIOT_DATA_BACKUP_TASK = "iiot_data_backup_task";
    public static final String IIOT_DATA_BACKUP_INSTANCE = "iiot_data_backup_instance";
    public static final String IIOT_DATA_BACKUP_RESTORE_INSTANCE = "iiot_data_backup_restore_instance";
    public static final String IIOT_DATA_BACKUP_RECORD = "iiot_data_backup_record";
    public static final String IIOT_DATA_BACKUP_RESTORE_RECORD = "iiot_data_backup_restore_record";
    // 数据存储相关表
    public static final String IIOT_TIME_SERIES_STORE = "time_series_store";
    // 依赖模型相关表
    public static final String IIOT_DB_CONFIG = "iiot_db_config";
    public static final String IIOT_SYSTEM_CONFIGURATION = "iiot_system_configuration";
    public static final String IIOT_AGGREGATION_RULE = "iiot_aggregation_rule";
    public static final String IIOT_THING_ENTITY = "iiot_thing_entity";
    public static final String IIOT_THING_PROPERTY = "iiot_thing_property";
    public static final String IIOT_REDIS_UTILS = "redis_utils";

    // 时间日期格式化
    public static final DateTimeFormatter TIMESTAMP_DTF = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
    /**
     * Unlike the separator-free TIMESTAMP_DTF above, which renders 17 digits (4+2+2+2+2+2+3),
     * these patterns keep separators and differ only in how far they go, from milliseconds down to
     * the day.
     */
    public static final DateTimeFormatter DATE_TIME_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    public static final DateTimeFormatter DATE_SECOND_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    public static final DateTimeFormatter DATE_MINUTE_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    public static final DateTimeFormatter DATE_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    // 数据导入相关参数(时区偏移、填充最小毫秒)
    public static final String ZONE_OFFSET = "+8";
    /**
     * Appending this to a DATE_SECOND_DTF string gives the DATE_TIME_DTF shape, since the two
     * patterns differ only by the trailing .SSS.
     */
    public static final String PAD_MIN_MILLIS = ".000";

    // 默认的Boolean类型
    public static final String BOOLEAN_TRUE = "1";
    /**
     * Booleans are kept as the one-character strings 1 and 0, so comparisons must use these
     * strings rather than true or false.
     */
    public static final String BOOLEAN_FALSE = "0";

    // 公共参数
    public static final String TEMP_ID = "temp_id";
    public static final String PJ_TASK_ID = "pj_task_id";
    public static final String PJ_INSTANCE_ID = "pj_instance_id";
    /**
     * Spelled like the task_id, pj_task_id and pj_instance_id properties of DataBackupInstance, so
     * these keys can address its record fields directly.
     */
    public static final String TASK_ID = "task_id";
    public static final String INSTANCE_ID = "instance_id";
    public static final String PJ_BACKUP_TASK_ID = "pj_backup_task_id";
    public static final String PJ_RESTORE_TASK_ID = "pj_restore_task_id";
    // PowerJob任务执行超时时间（单位分钟）
    public static final int TASK_TIMEOUT_MINUTES = 1440;
    // 重试次数与连接超时时间
    public static final int RETRY_COUNT = 3;
    /**
     * This name marks milliseconds, while the HTTP timeouts further down are named in seconds, so
     * the two groups must not be swapped.
     */
    public static final int CONNECT_TIMEOUT_MS = 5000;

    // 数据源相关
    public static final String TD_TBNAME = "TBNAME";
    public static final String TD_TAG = "TAG";
    public static final String TD_FIELD = "FIELD";
    public static final String TD_DECIMAL = "DECIMAL";

    public static final String DS_URL = "url";
    public static final String DS_USER = "user";
    public static final String DS_USERNAME = "username";
    public static final String DS_PASSWORD = "password";
    public static final String DS_DATABASE = "database";
    public static final String DS_OBJECTS = "objects";
    public static final String DS_STABLE = "stable";
    public static final String DS_TABLES = "tables";
    public static final String DS_TABLE = "table";

    // 查询时间范围
    public static final String QUERY_START_TIME = "query_start_time";
    public static final String QUERY_END_TIME = "query_end_time";
    public static final String CUSTOM_TIME = "custom_time";

    // 统计key
    public static final String STATS_TOT_DATA_ROWS = "tot_data_rows";
    /**
     * Wait and done counters exist separately for backup and restore, next to the overall total
     * above.
     */
    public static final String STATS_WAIT_BACKUP_DATA_ROWS = "wait_backup_data_rows";
    public static final String STATS_BACKUP_DATA_ROWS = "backup_data_rows";
    public static final String STATS_WAIT_RESTORE_DATA_ROWS = "wait_restore_data_rows";
    public static final String STATS_RESTORE_DATA_ROWS = "restore_data_rows";

    // PowerJob应用注册锁过期时间
    public static final int PJ_APP_REGISTER_LOCK_TTL = 60000;

    // TDengine 默认内置的3个数据库
    public static final String TD_INFORMATION_SCHEMA_DB = "information_schema";
    public static final String TD_PERFORMANCE_SCHEMA_DB = "performance_schema";
    public static final String TD_LOG_DB = "log";

    // TDengine 标签分隔符
    public static final String TAGS_SEPARATOR = "#@#";
    // Decimal数据类型解析
    public static final Pattern PATTERN_DECIMAL_TYPE = Pattern.compile("^DECIMAL\\((\\d+),\\s+(\\d+)\\)$", Pattern.CASE_INSENSITIVE);

    // 网络请求超时时间
    public static final int HTTP_CONNECT_TIMEOUT_SECONDS = 120;
    public static final int HTTP_READ_TIMEOUT_SECONDS = 120;
    public static final int HTTP_WRITE_TIMEOUT_SECONDS = 120;

    // Redis 键定义
    public static class RedisKey {
        // 数据备份重试任务
        public static final String KEY_BACKUP_RETRY_TASK = "iiot:data_backup:backup_retry_task";
        /**
         * Every key in this class uses colon-separated segments; three sit under iiot:data_backup
         * and the configuration map key sits under iiot:system_configuration.
         */
        public static final String KEY_BACKUP_RESTORE_RETRY_TASK = "iiot:data_backup:backup_restore_retry_task";
        // SystemConfiguration键值对
        public final static String KEY_SYSTEM_CONFIGURATION_MAP = "iiot:system_configuration:map";
        // PowerJob应用注册锁
        public static final String KEY_PJ_APP_REGISTER_LOCK = "iiot:data_backup:app_creation_lock";
    }

    // PowerJob-worker参数定义
    public static class PJWorkerConfig {
        /**
         * Fixed worker settings: the result and context limits share 8192, and the heavyweight
         * task cap of 64 sits well below the lightweight cap of 1024.
         */
        public static final String PROTOCOL = "http";
        public static final String STORE_STRATEGY = "DISK";
        public static final int MAX_RESULT_LENGTH = 8192;
        public static final int MAX_APPENDED_WF_CONTEXT_LENGTH = 8192;
        public static final int MAX_LIGHTWEIGHT_TASK_NUM = 1024;
        public static final int MAX_HEAVYWEIGHT_TASK_NUM = 64;
        public static final int HEALTH_REPORT_INTERVAL = 10;
    }
}
