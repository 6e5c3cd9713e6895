/*
 * Shared constants for the backup module: model names, keys for record fields and statistics,
 * date-time patterns, a zone offset, and a Redis key template. Everything is static and fixed when
 * the class loads, except DEPLOYMENT, which is mutable.
 */
package com.lanrilor.iiot.apps.backup.common;

import java.time.format.DateTimeFormatter;

public class BackupConstants {

  /**
   * Not final and has no initializer here, so it reads as null until some code assigns it, and any
   * later assignment is seen by every user of the class.
   */
  public static String DEPLOYMENT;

  public static final String MODEL_IIOT_DATA_BACKUP_TASK = "iiot_data_backup_task";
  public static final String MODEL_IIOT_DATA_BACKUP_BUSINESS_DATA = "iiot_data_archive_business_data";
  public static final String MODEL_IIOT_DATA_BACKUP_INSTANCE = "iiot_data_backup_instance";
  public static final String MODEL_IIOT_DATA_BACKUP_RESTORE_INSTANCE = "iiot_data_backup_restore_instance";
  public static final String MODEL_IIOT_DB_CONFIG = "iiot_db_config";
  public static final String MODEL_IIOT_AGGREGATION_RULE = "iiot_aggregation_rule";
  public static final String MODEL_IIOT_THING_ENTITY = "iiot_thing_entity";
  public static final String MODEL_IIOT_THING_PROPERTY = "iiot_thing_property";

  /**
   * Computed once when the class loads, from the processor count reported then: a machine
   * reporting 4 processors gives 8.
   */
  public static final int DATA_BACKUP_EXECUTOR_SIZE =
      2 * Runtime.getRuntime().availableProcessors();

  public static final String MODEL_IIOT_REDIS_UTILS = "redis_utils";


  // 时间格式转换
  public static final DateTimeFormatter TIMESTAMP_DTF = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
  /**
   * DateTimeFormatter instances are immutable, so each static formatter can be shared across
   * threads; TIMESTAMP_DTF above packs the same fields down to milliseconds with no separators.
   */
  public static final DateTimeFormatter DATE_TIME_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
  public static final DateTimeFormatter DATE_SECOND_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
  public static final DateTimeFormatter DATE_MINUTE_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
  /**
   * Kept as a string; ZoneOffset.of accepts this "+h" form and reads it as UTC+08:00.
   */
  public static final String ZONE_OFFSET = "+8";
  public static final DateTimeFormatter DATE_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd");

  /**
   * Booleans are stored as the strings "1" and "0" rather than as true/false.
   */
  public static final String BOOLEAN_TRUE = "1";
  public static final String BOOLEAN_FALSE = "0";

  /**
   * Key names for connection settings held in a map: URL, user, password, database and table list.
   */
  public static final String TD_URL = "url";
  public static final String TD_USER = "username";
  public static final String TD_PASSWORD = "password";
  public static final String TD_DATABASE = "database";
  public static final String TD_TABLES = "tables";

  public static final String TASK_ID = "task_id";

  public static final String STAT_TOT_DATA_ROWS = "tot_data_rows";
  public static final String STAT_WAIT_BACKUP_DATA_ROWS = "wait_backup_data_rows";
  public static final String STAT_BACKUP_DATA_ROWS = "backup_data_rows";
  public static final String STAT_WAIT_RESTORE_DATA_ROWS = "wait_restore_data_rows";
  public static final String STAT_RESTORE_DATA_ROWS = "restore_data_rows";

  public static final String BACKUP_JOB_ID = "backup_job_id";
  public static final String RESTORE_JOB_ID = "restore_job_id";

  public static final String STATUS = "status";
  public static final String IS_ENABLE = "is_enable";

  /**
   * Names of the built-in TDengine system databases.
   */
  public static final String TD_INFORMATION_SCHEMA_DB = "information_schema";
  public static final String TD_PERFORMANCE_SCHEMA_DB = "performance_schema";

  public static final String BACKUP_DB_INST_NAME = "db_instance_name";
  public static final String BACKUP_DB_NAME = "db_name";

  public static final String ENTITY_ID = "entity_id";
  public static final String CUSTOM_PROPERTY_ID = "custom_property_id";
  public static final String AGGREGATION_RULE_ID = "aggregation_rule_id";

  public static final String BASE_TIME = "base_time";

  public static class RedisKey {

    /**
     * A String.format template filled with a task id: task id 42 gives "iiot:data_backup:42".
     */
    public static final String KEY_DATA_BACKUP_TASK_STATS = "iiot:data_backup:%s"; // taskId

  }

}
