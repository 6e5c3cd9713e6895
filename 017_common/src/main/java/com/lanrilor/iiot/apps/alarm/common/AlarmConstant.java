/*
 * Shared names for the alarm service: thing-model and alarm-rule table names, the alarm history
 * database and measurement, its column layout, and Redis keys.
 */
package com.lanrilor.iiot.apps.alarm.common;

/**
 * @Description 告警服务常量定义
 */
public class AlarmConstant {
    /**
     * Not final and has no initializer, so it is null until assigned; the same holds for
     * DEPLOYMENT, CURRENT_SERVICE_NAME and CURRENT_REPLICA_NAME.
     */
    public static String CURRENT_APP_NAME;
    public static final String IIOT_THING_MODEL = "iiot_thing_model";
    public static final String MODEL_ID = "model_id";
    public static final String IIOT_ALARM_RULES = "iiot_alarm_rules";
    public static String DEPLOYMENT;
    public static String CURRENT_SERVICE_NAME;
    public static String CURRENT_REPLICA_NAME;
    public static String DATABASE_ALARM = "sie_alarm";
    public static String MEASUREMENT_ALARM_HISTORY = "iiot_alarm_history";
    public static String ENTITY_ID = "entity_id";
    /**
     * A column list followed by a TAGS clause. The leading space and parenthesis let it follow a
     * table name directly, and state is backquoted.
     */
    public final static String TABLE_ALARM_HISTORY_SCHEMA = " (time TIMESTAMP,"
            + "id BINARY(64),"
            + "trigger_time BIGINT,"
            + "relieve_time BIGINT,"
            + "alarm_name BINARY(64),"
            + "attribute_value BINARY(1000),"
            + "alarm_trigger_value BINARY(1000), "
            + "alarm_reason BINARY(500), "
            + "solution BINARY(500), "
            + "label BINARY(64), "
            + "initial_trigger_time BIGINT, "
            + "confirmation_time BIGINT, "
            + "`state` BINARY(64), "
            + "alarm_state BINARY(64), "
            + "link_custom_property_ids BINARY(1000), "
            + "attribute_value_define BINARY(640)) "
            + "TAGS ( entity_id BINARY(64),"
            + "alarm_id BINARY(64),alarm_type BINARY(64), is_not BINARY(64) )";

    public static class RedisKey {
        public final static String DATA_CHANNEL = "iiot:queue:data:alarm_rule";
        /**
         * The %s placeholder means String.format gives a separate key for each argument.
         */
        public final static String ALARM_EVENT_KEY = "iiot:data:alarm_event:%s";

    }
}
