/*
 * Shared names for the alarm app: runtime identity fields, the database and history measurement
 * names, the alarm history table layout, and Redis channels and keys.
 */
package com.lanrilor.iiot.apps.alarm.common;

public class AlarmConstant {
    /**
     * These start null until assigned; KeyLogUtils reads the service and replica names at each log
     * call.
     */
    public static String CURRENT_APP_NAME;
    public static String DEPLOYMENT;
    public static String CURRENT_SERVICE_NAME;
    public static String CURRENT_REPLICA_NAME;
    public static String DATABASE_ALARM = "sie_alarm";


    public static String MEASUREMENT_ALARM_HISTORY  = "iiot_alarm_history";


    /**
     * Starts with a space and a parenthesis so it can follow a table name; data columns come
     * first, then the tag columns after TAGS.
     */
    public static final String TABLE_ALARM_HISTORY_SCHEMA = " (time TIMESTAMP,id BINARY(64),trigger_time BIGINT,relieve_time BIGINT,alarm_name BINARY(64)," +
            "attribute_value BINARY(1000),alarm_trigger_value BINARY(1000), alarm_reason BINARY(500), solution BINARY(500), label BINARY(64), " +
            "initial_trigger_time BIGINT, confirmation_time BIGINT, `state` BINARY(64), alarm_state BINARY(64), link_custom_property_ids BINARY(1000)," +
            " attribute_value_define BINARY(640)) TAGS ( entity_id BINARY(64),alarm_id BINARY(64),alarm_type BINARY(64), is_not BINARY(64) )";


    public static class RedisKey {
        public static final String DATA_CHANNEL = "iiot:queue:data:alarm_rule";

        public static final String ALARM_EVENT_DATA_CHANNEL = "iiot:queue:data:alarm_event";

        //最后一条event数据， iiot:data:alarm_event:{entity_id}
        public static final String ALARM_EVENT_KEY = "iiot:data:alarm_event:%s";

    }

}
