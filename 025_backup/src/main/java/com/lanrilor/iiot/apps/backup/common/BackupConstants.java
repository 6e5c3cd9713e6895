/*
 * Holds the shared names and settings for the data backup module. These include configuration keys
 * with their string defaults, model and table names, date-time formatters, record field keys,
 * retry and timeout limits, PowerJob worker settings and Redis keys. Nearly every member is a
 * compile-time or formatter constant. The exceptions are DEPLOYMENT and CURRENT_REPLICA_NAME,
 * which are mutable statics that are null until assigned. The startup handler in Startup sets both
 * before anything else, so code that reads them earlier sees null.
 */
package com.lanrilor.iiot.apps.backup.common;

import java.time.format.DateTimeFormatter;

/**
 * @Description 数据备份相关常量
 */
public class BackupConstants {

  /**
   * Set by Startup.startUp from the engine run mode, which defaults to SINGLE when it is not
   * configured; it is writable global state and is not thread-confined.
   */
  public static String DEPLOYMENT;

  /**
   * The host name when the run mode contains "distributed" in any letter case, otherwise the fixed
   * name "server"; Startup also uses it as the prefix of the registration lock value.
   */
  public static String CURRENT_REPLICA_NAME;

  /**
   * The default is a string, matching the string-valued defaults that the configuration lookups in
   * Startup take.
   */
  public static final String KEY_BACKUP_TASK_EXECUTOR_SIZE = "data_backup_task.executor_size";
  public static final String DEFAULT_BACKUP_TASK_EXECUTOR_SIZE = "16";

  public static final String KEY_BACKUP_BATCH_FETCH_SIZE = "data_backup_task.batch_fetch_size";
  public static final String DEFAULT_BACKUP_BATCH_FETCH_SIZE = "100000";
  /**
   * Unlike the fetch size above, the insert batch size has no configuration key here, so changing
   * it means changing this constant.
   */
  public static final int DEFAULT_BACKUP_BATCH_INSERT_SIZE = 2000;

  /**
   * Model and table names; Startup passes IIOT_REDIS_UTILS to getRecordSetByModelName to reach the
   * Redis helper model by name.
   */
  public static final String IIOT_DATA_BACKUP_TASK = "iiot_data_backup_task";
  public static final String IIOT_DATA_BACKUP_INSTANCE = "iiot_data_backup_instance";
  public static final String IIOT_DATA_BACKUP_RESTORE_INSTANCE = "iiot_data_backup_restore_instance";
  public static final String IIOT_DATA_BACKUP_RECORD = "iiot_data_backup_record";
  public static final String IIOT_DATA_BACKUP_RESTORE_RECORD = "iiot_data_backup_restore_record";
  public static final String IIOT_TIME_SERIES_STORE = "time_series_store";
  public static final String IIOT_DB_CONFIG = "iiot_db_config";
  public static final String IIOT_SYSTEM_CONFIGURATION = "iiot_system_configuration";
  public static final String IIOT_AGGREGATION_RULE = "iiot_aggregation_rule";
  public static final String IIOT_THING_ENTITY = "iiot_thing_entity";
  public static final String IIOT_THING_PROPERTY = "iiot_thing_property";

  public static final String IIOT_REDIS_UTILS = "redis_utils";

  /**
   * Yields 17 digits with no separators: 4 for the year, 2 each for month, day, hour, minute and
   * second, then 3 for milliseconds. Startup appends this to the replica name to build the lock
   * value.
   */
  public static final DateTimeFormatter TIMESTAMP_DTF = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
  public static final DateTimeFormatter DATE_TIME_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
  public static final DateTimeFormatter DATE_SECOND_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
  public static final DateTimeFormatter DATE_MINUTE_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
  public static final DateTimeFormatter DATE_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd");

  public static final String ZONE_OFFSET = "+8";

  /**
   * Appending this to text in DATE_SECOND_DTF form ("yyyy-MM-dd HH:mm:ss") gives text in
   * DATE_TIME_DTF form ("yyyy-MM-dd HH:mm:ss.SSS").
   */
  public static final String PAD_MIN_MILLIS = ".000";

  /**
   * Booleans are encoded as the strings "1" and "0", not as Java booleans.
   */
  public static final String BOOLEAN_TRUE = "1";
  public static final String BOOLEAN_FALSE = "0";

  public static final String TEMP_ID = "temp_id";
  public static final String PJ_TASK_ID = "pj_task_id";
  public static final String PJ_INSTANCE_ID = "pj_instance_id";
  public static final String TASK_ID = "task_id";
  public static final String INSTANCE_ID = "instance_id";
  public static final String PJ_BACKUP_TASK_ID = "pj_backup_task_id";
  public static final String PJ_RESTORE_TASK_ID = "pj_restore_task_id";

  /**
   * 24 * 60 = 1440 minutes, that is, one day.
   */
  public static final int TASK_TIMEOUT_MINUTES = 24 * 60;
  public static final int RETRY_COUNT = 3;

  public static final String TD_TBNAME = "TBNAME";
  public static final String TD_TAG = "TAG";
  public static final String TD_FIELD = "FIELD";

  public static final String DS_URL = "url";
  public static final String DS_USER = "user";
  public static final String DS_USERNAME = "username";
  public static final String DS_PASSWORD = "password";
  public static final String DS_DATABASE = "database";
  public static final String DS_OBJECTS = "objects";
  public static final String DS_STABLE = "stable";
  public static final String DS_TABLES = "tables";
  public static final String DS_TABLE = "table";

  public static final String QUERY_START_TIME = "query_start_time";
  public static final String QUERY_END_TIME = "query_end_time";
  public static final String CUSTOM_TIME = "custom_time";
  public static final String STATS_TOT_DATA_ROWS = "tot_data_rows";
  public static final String STATS_WAIT_BACKUP_DATA_ROWS = "wait_backup_data_rows";
  public static final String STATS_BACKUP_DATA_ROWS = "backup_data_rows";
  public static final String STATS_WAIT_RESTORE_DATA_ROWS = "wait_restore_data_rows";
  public static final String STATS_RESTORE_DATA_ROWS = "restore_data_rows";

  /**
   * Passed as the third argument of tryGetLock, together with KEY_PJ_APP_REGISTER_LOCK, when
   * Startup registers the PowerJob application.
   */
  public static final int PJ_APP_REGISTER_LOCK_TTL = 60;

  public static final String TD_INFORMATION_SCHEMA_DB = "information_schema";
  public static final String TD_PERFORMANCE_SCHEMA_DB = "performance_schema";
  public static final String TD_LOG_DB = "log";

  public static final String TAGS_SEPARATOR = "#@#";

  /**
   * Connect, read and write timeouts are each 120 seconds.
   */
  public static final int HTTP_CONNECT_TIMEOUT_SECONDS = 120;
  public static final int HTTP_READ_TIMEOUT_SECONDS = 120;
  public static final int HTTP_WRITE_TIMEOUT_SECONDS = 120;

  /**
   * Fixed settings for the PowerJob worker, grouped apart from the backup settings.
   */
  public static class PJWorkerConfig {
    public static final String PROTOCOL = "http";
    public static final String STORE_STRATEGY = "DISK";
    public static final int MAX_RESULT_LENGTH = 8192;
    public static final int MAX_APPENDED_WF_CONTEXT_LENGTH = 8192;
    public static final int MAX_LIGHTWEIGHT_TASK_NUM = 1024;
    public static final int MAX_HEAVYWEIGHT_TASK_NUM = 64;
    public static final int HEALTH_REPORT_INTERVAL = 10;
  }

  /**
   * Redis keys. The two retry-task keys hold the PowerJob job ids that Startup saves, and a
   * non-blank value makes later startups skip submitting that job again.
   */
  public static class RedisKey {
    public static final String KEY_BACKUP_RETRY_TASK = "iiot:data_backup:backup_retry_task";
    public static final String KEY_BACKUP_RESTORE_RETRY_TASK =
            "iiot:data_backup:backup_restore_retry_task";
    public static final String KEY_SYSTEM_CONFIGURATION_MAP = "iiot:system_configuration:map";
    public static final String KEY_PJ_APP_REGISTER_LOCK = "iiot:data_backup:app_creation_lock";
  }
}
