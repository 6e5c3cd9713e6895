/*
 * Central holder of constants shared by the backup and restore code. It gathers configuration keys
 * with their default values, table-source names used to look up record sets, date-time formatters,
 * field names for task, instance and statistics records, time-series column kinds and data-source
 * parameter keys. Nested groups hold PowerJob worker settings and Redis keys. Nearly every member
 * is static final. The two exceptions, DEPLOYMENT and CURRENT_REPLICA_NAME, are plain static
 * fields that stay null until Startup.startUp assigns them, so any reader must run after startup.
 * The formatters are immutable DateTimeFormatter instances, so threads can share them without
 * locking.
 */
package com.lanrilor.iiot.apps.backup.common;

import java.time.format.DateTimeFormatter;
import java.util.regex.Pattern;

/**
 * 数据备份与恢复公用常量
 */
public class BackupConstants {

    /**
     * 运行模式
     */
    public static String DEPLOYMENT;

    /**
     * 当前副本名
     */
    public static String CURRENT_REPLICA_NAME;


    /**
     * 备份任务配置项及默认值
     */
    public static final String KEY_BACKUP_TASK_EXECUTOR_SIZE = "data_backup_task.executor_size";
    /**
     * The default is held as text next to its key rather than as an int, so a caller wanting a
     * number parses it; without an override the executor size comes out as 16.
     */
    public static final String DEFAULT_BACKUP_TASK_EXECUTOR_SIZE = "16";

    /**
     * Configuration key for the number of rows fetched per read batch, paired with the text
     * default on the next line.
     */
    public static final String KEY_BACKUP_BATCH_FETCH_SIZE = "data_backup_task.batch_fetch_size";
    /**
     * 100000 is 50 times the 2000-row insert batch size below, so a full fetch batch written in
     * insert batches takes 50 of them.
     */
    public static final String DEFAULT_BACKUP_BATCH_FETCH_SIZE = "100000";

    /**
     * Unlike the fetch size, the insert batch size has no configuration key and is a fixed int, so
     * changing it means changing this constant.
     */
    public static final int DEFAULT_BACKUP_BATCH_INSERT_SIZE = 2000;


    /**
     * 表源名 - iiot_data_backup_task
     */
    public static final String IIOT_DATA_BACKUP_TASK = "iiot_data_backup_task";

    /**
     * 表源名 - iiot_data_backup_instance
     */
    public static final String IIOT_DATA_BACKUP_INSTANCE = "iiot_data_backup_instance";


    /**
     * 表源名 - iiot_data_backup_restore_instance
     */
    public static final String IIOT_DATA_BACKUP_RESTORE_INSTANCE = "iiot_data_backup_restore_instance";

    /**
     * 表源名 - iiot_data_backup_record
     */
    public static final String IIOT_DATA_BACKUP_RECORD = "iiot_data_backup_record";


    /**
     * 表源名 - iiot_data_backup_restore_record
     */
    public static final String IIOT_DATA_BACKUP_RESTORE_RECORD = "iiot_data_backup_restore_record";

    /**
     * 表源名 - time_series_store
     */
    public static final String IIOT_TIME_SERIES_STORE = "time_series_store";


    /**
     * 表源名 - iiot_db_config
     */
    public static final String IIOT_DB_CONFIG = "iiot_db_config";


    /**
     * 表源名 - iiot_system_configuration
     */
    public static final String IIOT_SYSTEM_CONFIGURATION = "iiot_system_configuration";


    /**
     * 表源名 - iiot_aggregation_rule
     */
    public static final String IIOT_AGGREGATION_RULE = "iiot_aggregation_rule";


    /**
     * 表源名 - iiot_thing_entity
     */
    public static final String IIOT_THING_ENTITY = "iiot_thing_entity";


    /**
     * 表源名 - iiot_thing_property
     */
    public static final String IIOT_THING_PROPERTY = "iiot_thing_property";


    /**
     * 表源名 - redis_utils
     */
    public static final String IIOT_REDIS_UTILS = "redis_utils";


    /**
     * 时间戳格式器
     */
    public static final DateTimeFormatter TIMESTAMP_DTF = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");

    /**
     * 日期格式器
     */
    public static final DateTimeFormatter DATE_TIME_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Second precision with no fraction; appending PAD_MIN_MILLIS (".000") to its output gives
     * text in the DATE_TIME_DTF shape, for example 12:30:05 becomes 12:30:05.000.
     */
    public static final DateTimeFormatter DATE_SECOND_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Minute precision: seconds and milliseconds are dropped when formatting, so 12:30:59.999 is
     * written as 12:30.
     */
    public static final DateTimeFormatter DATE_MINUTE_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /**
     * Date only; its text has no time part, so parsing that text into a LocalDateTime throws,
     * while parsing it into a LocalDate works.
     */
    public static final DateTimeFormatter DATE_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * 时区差
     */
    public static final String ZONE_OFFSET = "+8";


    /**
     * 日期补齐毫秒
     */
    public static final String PAD_MIN_MILLIS = ".000";

    /**
     * 布尔真值
     */
    public static final String BOOLEAN_TRUE = "1";

    /**
     * 布尔假值
     */
    public static final String BOOLEAN_FALSE = "0";

    /**
     * 临时 ID
     */
    public static final String TEMP_ID = "temp_id";

    /**
     * PowerJob  - PowerJob 任务 ID
     */
    public static final String PJ_TASK_ID = "pj_task_id";

    /**
     * PowerJob  - PowerJob 任务实例 ID
     */
    public static final String PJ_INSTANCE_ID = "pj_instance_id";

    /**
     * 任务 ID 字段
     */
    public static final String TASK_ID = "task_id";

    /**
     * 实例 ID 字段
     */
    public static final String INSTANCE_ID = "instance_id";


    /**
     * 备份 PowerJob 任务的 TASK_ID 字段
     */
    public static final String PJ_BACKUP_TASK_ID = "pj_backup_task_id";


    /**
     * 恢复 PowerJob 任务的 TASK_ID 字段
     */
    public static final String PJ_RESTORE_TASK_ID = "pj_restore_task_id";


    /**
     * 任务超时时间 - 单位分钟
     */
    public static final int TASK_TIMEOUT_MINUTES = 24 * 60;


    /**
     * 重试次数
     */
    public static final int RETRY_COUNT = 3;


    /**
     * 时序数据库字段类型
     */
    public static final String TD_TBNAME = "TBNAME";
    /**
     * These labels are uppercase literals, so a case-sensitive equals against lowercase input does
     * not match them.
     */
    public static final String TD_TAG = "TAG";
    public static final String TD_FIELD = "FIELD";
    /**
     * The bare type word only; width and scale come from PATTERN_DECIMAL_TYPE, which captures 10
     * and 2 from DECIMAL(10, 2) but, needing at least one whitespace after the comma, does not
     * match DECIMAL(10,2).
     */
    public static final String TD_DECIMAL = "DECIMAL";


    /**
     * 数据源配置参数 - iiot_db_config
     */
    public static final String DS_URL = "url";
    /**
     * DS_USER and DS_USERNAME are two distinct keys, so a map lookup under one does not find a
     * value stored under the other.
     */
    public static final String DS_USER = "user";
    public static final String DS_USERNAME = "username";
    public static final String DS_PASSWORD = "password";
    public static final String DS_DATABASE = "database";
    /**
     * The plural DS_TABLES and singular DS_TABLE are separate strings, and each must be read under
     * its own exact name.
     */
    public static final String DS_OBJECTS = "objects";
    public static final String DS_STABLE = "stable";
    public static final String DS_TABLES = "tables";
    public static final String DS_TABLE = "table";


    /**
     * 查询开始时间字段
     */
    public static final String QUERY_START_TIME = "query_start_time";


    /**
     * 查询结束时间字段
     */
    public static final String QUERY_END_TIME = "query_end_time";


    /**
     * 自定义时间字段
     */
    public static final String CUSTOM_TIME = "custom_time";


    /**
     * 数据总条数
     */
    public static final String STATS_TOT_DATA_ROWS = "tot_data_rows";


    /**
     * 待备份数据条数
     */
    public static final String STATS_WAIT_BACKUP_DATA_ROWS = "wait_backup_data_rows";


    /**
     * 已备份数据条数
     */
    public static final String STATS_BACKUP_DATA_ROWS = "backup_data_rows";


    /**
     * 待恢复数据条数
     */
    public static final String STATS_WAIT_RESTORE_DATA_ROWS = "wait_restore_data_rows";


    /**
     * 已恢复数据条数
     */
    public static final String STATS_RESTORE_DATA_ROWS = "restore_data_rows";


    /**
     * PowerJob 注册锁超期时间
     */
    public static final int PJ_APP_REGISTER_LOCK_TTL = 60000;


    /**
     * 时序数据库 - information_schema
     */
    public static final String TD_INFORMATION_SCHEMA_DB = "information_schema";


    /**
     * 时序数据库 -  performance_schema
     */
    public static final String TD_PERFORMANCE_SCHEMA_DB = "performance_schema";


    /**
     * 时序数据库 - log
     */
    public static final String TD_LOG_DB = "log";


    /**
     * Tags 分割符
     */
    public static final String TAGS_SEPARATOR = "#@#";


    /**
     * HTTP 连接超时时间
     */
    public static final int HTTP_CONNECT_TIMEOUT_SECONDS = 120;


    /**
     * HTTP 读超时时间
     */
    public static final int HTTP_READ_TIMEOUT_SECONDS = 120;


    /**
     * HTTP 写超时时间
     */
    public static final int HTTP_WRITE_TIMEOUT_SECONDS = 120;


    /**
     * 时序数据库的 Decimal 类型宽度解析正则
     */
    public static final Pattern PATTERN_DECIMAL_TYPE =
            Pattern.compile("^DECIMAL\\((\\d+),\\s+(\\d+)\\)$", Pattern.CASE_INSENSITIVE);


    /**
     * PowerJob Worker 配置
     */
    public static class PJWorkerConfig {
        /**
         * 通讯模式
         */
        public static final String PROTOCOL = "http";

        /**
         * 存储策略
         */
        public static final String STORE_STRATEGY = "DISK";

        /**
         * 结果的最大长度
         */
        public static final int MAX_RESULT_LENGTH = 8192;

        /**
         * 追加的上下文长度
         */
        public static final int MAX_APPENDED_WF_CONTEXT_LENGTH = 8192;

        /**
         * 最大轻量级任务数量
         */
        public static final int MAX_LIGHTWEIGHT_TASK_NUM = 1024;

        /**
         * 最大重量级任务数量
         */
        public static final int MAX_HEAVYWEIGHT_TASK_NUM = 64;

        /**
         * 健康度报告时间间隔（单位 s）
         */
        public static final int HEALTH_REPORT_INTERVAL = 10;
    }


    /**
     * RedisKey
     */
    public static class RedisKey {

        /**
         * Redis Key - 数据备份时序数据库异常备份重试任务ID
         */
        public final static String KEY_BACKUP_RETRY_TASK = "iiot:data_backup:backup_retry_task";


        /**
         * Redis Key - 数据备份时序数据库异常备份恢复重试任务ID
         */
        public final static String KEY_BACKUP_RESTORE_RETRY_TASK = "iiot:data_backup:backup_restore_retry_task";


        /**
         * Redis Key - 系统配置Key-Value Map
         */
        public static final String KEY_SYSTEM_CONFIGURATION_MAP = "iiot:system_configuration:map";


        /**
         * Redis Key - 数据备份应用注册锁
         */
        public static final String KEY_PJ_APP_REGISTER_LOCK = "iiot:data_backup:app_creation_lock";
    }


}
