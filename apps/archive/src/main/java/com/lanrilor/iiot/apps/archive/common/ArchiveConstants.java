/*
 * Holds the archive app's shared constants: configuration keys with string defaults, model and
 * table names, date formats, storage and data-source parameter keys, retention bounds, time-series
 * table names with their sub-table prefixes, delimiters and validation patterns. Everything is
 * static, so no instance is ever needed. Two nested classes group the Redis keys and the worker
 * settings. Only DEPLOYMENT and CURRENT_REPLICA_NAME are non-final; they read null until something
 * assigns them at runtime.
 */
package com.lanrilor.iiot.apps.archive.common;

import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Data Archive App 常量类
 *
 */
public class ArchiveConstants {

    /**
     * Not final and not initialised, so it stays null until assigned; readers cannot count on a
     * value being present.
     */
    public static String DEPLOYMENT;

    public static String CURRENT_REPLICA_NAME;

    /**
     * 数据归档临时工作目录
     */
    public static final String KEY_ARCHIVE_WORK_DIR = "dataArchive.workDir";

    /**
     * The trailing slash lets a file name be appended directly to form a path inside the
     * directory.
     */
    public static final String DEFAULT_ARCHIVE_WORK_DIR = "/tmp/dataArchive/";

    /**
     * Restore counterpart of the work-dir key; its default is the restore directory declared next.
     */
    public static final String KEY_ARCHIVE_RESTORE_WORK_DIR = "dataRestore.workDir";

    /**
     * 数据归档恢复临时工作目录
     */
    public static final String DEFAULT_ARCHIVE_RESTORE_WORK_DIR = "/tmp/dataArchiveRestore/";

    /**
     * 数据归档任务分配执行线程数
     */
    public static final String KEY_ARCHIVE_TASK_EXECUTOR_SIZE = "data_archive_task.executor_size";

    /**
     * Kept as text like the other defaults; a consumer needing a thread count must parse it, so
     * "16" becomes 16.
     */
    public static final String DEFAULT_ARCHIVE_TASK_EXECUTOR_SIZE = "16";

    /**
     * 数据归档设备循环每批次拉取数据量
     */
    public static final String KEY_ARCHIVE_BATCH_FETCH_SIZE = "data_archive_task.batch_fetch_size";

    /**
     * Parsed, this is 100000 rows per fetch, while inserts go in batches of 2000, so one full
     * fetch makes 100000 / 2000 = 50 insert batches.
     */
    public static final String DEFAULT_ARCHIVE_BATCH_FETCH_SIZE = "100000";

    /**
     * 数据归档批量写入大小，默认写入2000
     */
    public static final int DEFAULT_ARCHIVE_BATCH_INSERT_SIZE = 2000;

    /**
     * Boolean flags are encoded as the strings "1" and "0", not as true and false.
     */
    public static final String BOOLEAN_TRUE = "1";

    public static final String BOOLEAN_FALSE = "0";

    public static final String TEMP_ID = "temp_id";

    /**
     * TASK_ID is the value-map key that DataArchiveBusinessData.checkParameters requires before
     * any other check.
     */
    public static final String TASK_ID = "task_id";

    public static final String INSTANCE_ID = "instance_id";

    public static final String PJ_TASK_ID = "pj_task_id";

    public static final String PJ_INSTANCE_ID = "pj_instance_id";

    public static final String PJ_ARCHIVE_TASK_ID = "pj_archive_task_id";

    public static final String PJ_RESTORE_TASK_ID = "pj_restore_task_id";

    /**
     * DataArchiveBusinessData passes IIOT_THING_MODEL, IIOT_THING_ENTITY and
     * IIOT_DATA_ARCHIVE_TASK to CommonUtils.getRecordSetByModelName to query those records.
     */
    public static final String IIOT_THING_MODEL = "iiot_thing_model";

    public static final String IIOT_THING_ENTITY = "iiot_thing_entity";

    public static final String IIOT_THING_AGG_RULE = "iiot_aggregation_rule";

    public static final String IIOT_RULE_ENGINE = "iiot_ruleengine";

    public static final String IIOT_TIME_SERIES_STORE = "time_series_store";

    public static final String IIOT_DB_CONFIG = "iiot_db_config";

    public static final String IIOT_SYSTEM_CONFIGURATION = "iiot_system_configuration";

    public static final String IIOT_DATA_ARCHIVE_TASK = "iiot_data_archive_task";

    public static final String IIOT_DATA_ARCHIVE_BUSINESS_DATA = "iiot_data_archive_business_data";

    public static final String IIOT_DATA_ARCHIVE_INSTANCE = "iiot_data_archive_instance";

    public static final String IIOT_DATA_ARCHIVE_RESTORE_INSTANCE = "iiot_data_archive_restore_instance";

    public static final String IIOT_DATA_ARCHIVE_RECORD = "iiot_data_archive_record";

    public static final String IIOT_DATA_ARCHIVE_RESTORE_RECORD = "iiot_data_archive_restore_record";

    public static final String IIOT_REDIS_UTILS = "redis_utils";

    /**
     * No separators and millisecond precision, so every formatted value is 4+2+2+2+2+2+3 = 17
     * digits long.
     */
    public static final DateTimeFormatter TIMESTAMP_DTF = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");

    public static final DateTimeFormatter DATE_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    public static final DateTimeFormatter DATE_TIME_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    public static final DateTimeFormatter DATE_SECOND_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static final DateTimeFormatter DATE_MINUTE_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /**
     * ZoneOffset.of accepts this "+h" form, and it reads as UTC+08:00.
     */
    public static final String ZONE_OFFSET = "+8";

    /**
     * Appending the two pads to a DATE_MINUTE_DTF value gives an inclusive minute range in
     * DATE_TIME_DTF form: "... 10:15" becomes "... 10:15:00.000" through "... 10:15:59.999".
     */
    public static final String PAD_MIN_SECOND_MILLIS = ":00.000";

    public static final String PAD_MAX_SECOND_MILLIS = ":59.999";

    public static final String MINIO_UPLOAD_CONTENT_TYPE = "application/gzip";

    public static final String JSCH_CHANNEL_SFTP = "sftp";

    /**
     * TD_DECIMAL is the same string as TDengineDataType.DECIMAL's TDengine type name.
     */
    public static final String TD_TBNAME = "TBNAME";

    public static final String TD_TAG = "TAG";

    public static final String TD_FIELD = "FIELD";

    public static final String TD_DECIMAL = "DECIMAL";

    public static final String SERVER_IP = "server_ip";

    public static final String SERVER_PORT = "server_port";

    public static final String SERVER_USER = "server_user";

    public static final String SERVER_PASSWORD = "server_password";

    public static final String SERVER_DIRECTORY = "server_directory";

    public static final String OSS_TYPE = "oss_type";

    public static final String OSS_ENDPOINT = "oss_endpoint";

    public static final String OSS_ACCESS_KEY = "oss_access_key";

    public static final String OSS_SECRET_KEY = "oss_secret_key";

    public static final String OSS_BUCKET = "oss_bucket";

    public static final String TD_INFORMATION_SCHEMA_DB = "information_schema";

    public static final String TD_PERFORMANCE_SCHEMA_DB = "performance_schema";

    public static final String TD_LOG_DB = "log";

    public static final String DS_URL = "url";

    public static final String DS_USER = "user";

    public static final String DS_USERNAME = "username";

    public static final String DS_PASSWORD = "password";

    public static final String DS_DATABASE = "database";

    public static final String DS_STABLE = "stable";

    public static final String DS_TABLE = "table";

    public static final String DS_TABLES = "tables";

    public static final String QUERY_START_TIME = "query_start_time";

    public static final String QUERY_END_TIME = "query_end_time";

    /**
     * 24 * 60 = 1440 minutes, one full day.
     */
    public static final int TASK_TIMEOUT_MINUTES = 24 * 60;

    public static final int RETRY_COUNT = 3;

    /**
     * Retention runs from 7 up to 3 * 365 = 1095, defaulting to 30; all three use the same unit.
     */
    public static final int MAX_RETENTION_POLICY = 3 * 365;

    public static final int MIN_RETENTION_POLICY = 7;

    public static final int DEFAULT_RETENTION_POLICY = 30;

    public static final String FIELD_PREFIX = "iiot_";

    /**
     * Evaluates to "iiot_qs", so changing FIELD_PREFIX changes this name as well.
     */
    public static final String FIELD_QS_WITH_PREFIX = FIELD_PREFIX + "qs";

    public static final int CONNECT_TIMEOUT_MS = 5000;

    /**
     * PJ App注册时锁逾时时间
     */
    public static final int PJ_APP_REGISTER_LOCK_TTL = 60000;

    /* Task统计信息 */
    public static final String STATS_TOT_DATA_ROWS = "tot_data_rows";

    public static final String STATS_WAIT_ARCHIVE_DATA_ROWS = "wait_archive_data_rows";

    public static final String STATS_ARCHIVE_DATA_ROWS = "archive_data_rows";

    public static final String STATS_WAIT_RESTORE_DATA_ROWS = "wait_restore_data_rows";

    public static final String STATS_RESTORE_DATA_ROWS = "restore_data_rows";

    // 时序stable信息
    public static final String MEASUREMENT_BOOLEAN = "device_tag_value_boolean";

    /**
     * Each MEASUREMENT_* super table is paired with the SUB_TABLE_*_PREFIX declared right after
     * it.
     */
    public static final String SUB_TABLE_BOOLEAN_PREFIX = "boolean";

    public static final String MEASUREMENT_DOUBLE = "device_tag_value_double";

    public static final String SUB_TABLE_DOUBLE_PREFIX = "double";

    public static final String MEASUREMENT_INT = "device_tag_value_int";

    public static final String SUB_TABLE_INT_PREFIX = "int";

    public static final String MEASUREMENT_STRING = "device_tag_value_string";

    public static final String SUB_TABLE_STRING_PREFIX = "string";

    /**
     * The double-brace initialiser builds an anonymous HashSet subclass holding the four value
     * tables only, not the alarm table; final fixes the reference, not the contents.
     */
    public static final Set<String> MEASUREMENT_STABLES = new HashSet<String>() {{
        add(MEASUREMENT_BOOLEAN);
        add(MEASUREMENT_DOUBLE);
        add(MEASUREMENT_INT);
        add(MEASUREMENT_STRING);
    }};

    /**
     * HTTP超时配置
     */
    public static final int HTTP_CONNECT_TIMEOUT_SECONDS = 2 * 60;
    /**
     * All three HTTP timeouts are 2 * 60 = 120 seconds.
     */
    public static final int HTTP_READ_TIMEOUT_SECONDS = 2 * 60;
    public static final int HTTP_WRITE_TIMEOUT_SECONDS = 2 * 60;

    /* 报警相关 */
    public static final String DB_MEASUREMENT_ALARM = "sie_alarm";

    public static final String MEASUREMENT_ALARM = "iiot_alarm_history";

    public static final String SUB_TABLE_ALARM_PREFIX = "sub";

    public static final String DB_STABLE_DELIMITER = "|";

    /**
     * String.split takes a regex, and an unescaped "|" is an empty alternation that would split
     * between every character, hence the escaped form.
     */
    public static final String REGEXP_DB_STABLE_DELIMITER = "\\|";

    /**
     * Neither "@#@" nor "#@#" contains a regex metacharacter, so both can go to split unescaped.
     */
    public static final String TABLE_TAGS_DELIMITER = "@#@";

    public static final String TAGS_DELIMITER = "#@#";

    /**
     * The input "decimal(10, 2)" matches case-insensitively with group 1 = 10 and group 2 = 2; \s+
     * needs at least one whitespace after the comma, so "DECIMAL(10,2)" does not match.
     */
    public static final Pattern PATTERN_DECIMAL_TYPE = Pattern.compile("^DECIMAL\\((\\d+),\\s+(\\d+)\\)$", Pattern.CASE_INSENSITIVE);

    /**
     * The lookaheads reject names that start with xn--, contain "..", "-." or ".-", look like an
     * IPv4 address, or end in -s3alias; the body then requires 1 + 1..61 + 1 = 3 to 63 lowercase
     * letters, digits, dots or hyphens, starting and ending with a letter or digit.
     */
    public static final Pattern PATTERN_BUCKET_NAME = Pattern.compile("^(?!xn--)(?!.*\\.\\.)(?!.*-\\.)(?!.*\\.-)" +
            "(?!^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$)(?!.*-s3alias$)[a-z0-9][a-z0-9.-]{1,61}[a-z0-9]$");

    /**
     * Redis Key 常量类
     */
    public static class RedisKey {

        /**
         * Colon-separated keys share the iiot: namespace.
         */
        public static final String KEY_ARCHIVE_RETRY_TASK = "iiot:data_archive:archive_retry_task";

        public static final String KEY_ARCHIVE_RESTORE_RETRY_TASK = "iiot:data_archive:archive_restore_retry_task";

        public static final String KEY_SYSTEM_CONFIGURATION_MAP = "iiot:system_configuration:map";

        public static final String KEY_PJ_APP_REGISTER_LOCK = "iiot:data_archive:app_creation_lock";
    }

    /**
     * PJ Worker配置
     */
    public static class PJWorkerConfig {

        /**
         * Server 连接协议
         */
        public static final String PROTOCOL = "http";

        /**
         * 参数存储方式
         */
        public static final String STORE_STRATEGY = "DISK";

        /**
         * 工作流上下文载荷最大字节数
         */
        public static final int MAX_RESULT_LENGTH = 8 * 1024;

        /**
         * 每次任务执行完成之后添加到上下文载荷最大字节数
         */
        public static final int MAX_APPENDED_WF_CONTEXT_LENGTH = 8 * 1024;

        /**
         * 轻量任务最大消费数量(默认)
         */
        public static final int MAX_LIGHTWEIGHT_TASK_NUM = 1024;

        /**
         * 重量任务最大消费数量(默认)
         */
        public static final int MAX_HEAVYWEIGHT_TASK_NUM = 64;

        /**
         * 在线心跳上报时间间隔
         */
        public static final int HEALTH_REPORT_INTERVAL = 10;
    }
}
