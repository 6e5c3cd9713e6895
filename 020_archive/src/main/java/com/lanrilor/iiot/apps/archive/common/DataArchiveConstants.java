/*
 * Holds shared constants for archive and restore work: batch and thread sizes, working-directory
 * property names with defaults, table and key names, date formatters with padding suffixes, and
 * the string keys used for server, object storage, data source, query-window and statistics
 * settings.
 */
package com.lanrilor.iiot.apps.archive.common;

import java.time.format.DateTimeFormatter;

public class DataArchiveConstants {

    public static final int DATA_ARCHIVE_BATCH_INSERT_SIZE = 2000;

    public static final String DATA_ARCHIVE_WORK_DIR = "dataArchive.workDir";
    public static final String DATA_ARCHIVE_DEFAULT_WORK_DIR = "/tmp/dataArchive/";

    public static final String DATA_RESTORE_WORK_DIR = "dataRestore.workDir";
    public static final String DATA_RESTORE_DEFAULT_WORK_DIR = "/tmp/dataRestore/";
    /**
     * Evaluated once when the class loads, so a host with 4 processors gets 8; later changes to
     * available processors are not reflected.
     */
    public static final int DATA_ARCHIVE_EXECUTOR_SIZE = 2 * Runtime.getRuntime().availableProcessors();

    /**
     * Flags are kept as the strings "1" and "0", not as booleans.
     */
    public static final String BOOLEAN_TRUE = "1";
    public static final String BOOLEAN_FALSE = "0";

    public static final String TASK_ID = "task_id";
    public static final String PJ_TASK_ID = "pj_task_id";
    public static final String PJ_INSTANCE_ID = "pj_instance_id";
    public static final String PJ_ARCHIVE_TASK_ID = "pj_archive_task_id";
    public static final String PJ_RESTORE_TASK_ID = "pj_restore_task_id";
    public static final String IIOT_THING_MODEL = "iiot_thing_model";
    public static final String IIOT_THING_ENTITY = "iiot_thing_entity";
    public static final String IIOT_THING_AGG_RULE = "iiot_aggregation_rule";
    public static final String IIOT_RULE_ENGINE = "iiot_ruleengine";
    public static final String IIOT_DB_CONFIG = "iiot_db_config";
    public static final String IIOT_DATA_ARCHIVE_TASK = "iiot_data_archive_task";
    public static final String IIOT_DATA_ARCHIVE_BUSINESS_DATA = "iiot_data_archive_business_data";
    public static final String IIOT_DATA_ARCHIVE_INSTANCE = "iiot_data_archive_instance";
    public static final String IIOT_DATA_ARCHIVE_RESTORE_INSTANCE = "iiot_data_archive_restore_instance";
    public static final String IIOT_DATA_ARCHIVE_RECORD = "iiot_data_archive_record";
    public static final String IIOT_DATA_ARCHIVE_RESTORE_RECORD = "iiot_data_archive_restore_record";
    public static final String IIOT_REDIS_UTILS = "redis_utils";

    /**
     * Produces a 17-digit string with no separators (year through milliseconds), useful where a
     * compact sortable stamp is needed.
     */
    public static final DateTimeFormatter TIMESTAMP_DTF = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
    public static final DateTimeFormatter DATE_TIME_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    public static final DateTimeFormatter DATE_SECOND_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    public static final DateTimeFormatter DATE_MINUTE_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /**
     * In the form ZoneOffset.of accepts, meaning eight hours ahead of UTC.
     */
    public static final String ZONE_OFFSET = "+8";

    /**
     * Appending either suffix to text from DATE_MINUTE_DTF yields text in DATE_TIME_DTF's layout,
     * giving the first or the last millisecond of that minute, so a minute string can become an
     * inclusive start or end bound.
     */
    public static final String PAD_MIN_SECOND_MILLIS = ":00.000";
    public static final String PAD_MAX_SECOND_MILLIS = ":59.999";

    /**
     * Content type matching gzip-compressed payloads.
     */
    public static final String MINIO_UPLOAD_CONTENT_TYPE = "application/gzip";

    public static final String JSCH_CHANNEL_SFTP = "sftp";

    /**
     * Upper-case names for the three column roles of a TDengine table: table name, tag and field.
     */
    public static final String TD_TBNAME = "TBNAME";
    public static final String TD_TAG = "TAG";
    public static final String TD_FIELD = "FIELD";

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

    /**
     * Both DS_USER and DS_USERNAME exist, so code reading a data source map may need to check
     * either key.
     */
    public static final String DS_URL = "url"; // jdbc url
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
     * Redis-style colon-separated key names, one for archive retries and one for restore retries.
     */
    public static final String KEY_ARCHIVE_RETRY_TASK = "iiot:data_archive:archive_retry_task";
    public static final String KEY_RESTORE_RETRY_TASK = "iiot:data_archive:restore_retry_task";

    /**
     * Statistic names for total rows and for rows waiting for or finished by archiving and
     * restoring.
     */
    public static final String STATS_TOT_DATA_ROWS = "tot_data_rows";
    public static final String STATS_WAIT_ARCHIVE_DATA_ROWS = "wait_archive_data_rows";
    public static final String STATS_ARCHIVE_DATA_ROWS = "archive_data_rows";
    public static final String STATS_WAIT_RESTORE_DATA_ROWS = "wait_restore_data_rows";
    public static final String STATS_RESTORE_DATA_ROWS = "restore_data_rows";

    /**
     * Measurement type names, all lower case.
     */
    public static final String MEASUREMENT_BOOLEAN = "boolean";
    public static final String MEASUREMENT_DOUBLE = "double";
    public static final String MEASUREMENT_INT = "int";
    public static final String MEASUREMENT_STRING = "string";

    public static final String ALARM_TABLE_PREFIX = "sub";

}
