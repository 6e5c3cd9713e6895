/*
 * Names shared by the user-program module: table names, column names, storage and queue keys,
 * script patterns and placeholder tokens, and keys for aggregation context maps. Most members are
 * compile-time constants. CURRENT_APP_NAME, DEPLOYMENT, CURRENT_SERVICE_NAME and
 * CURRENT_REPLICA_NAME are mutable statics with no initializer, so they stay null until something
 * assigns them. THING_APP_NAME is also mutable but starts with a value.
 */
package com.lanrilor.iiot.apps.program.common;

public class ProgramConstant {

    public static String CURRENT_APP_NAME;

    /**
     * Not final, so it can be reassigned at runtime even though it has a default.
     */
    public static String THING_APP_NAME = "iiot_thing";

    public static String DEPLOYMENT;

    public static String CURRENT_SERVICE_NAME;

    public static String CURRENT_REPLICA_NAME;

    // <editor-fold desc="表">
    public static final String IIOT_THING_TAGVALUE = "iiot_thing_entity_tagvalue";
    /**
     * Table names used as model keys, for example with getMeta().get(...).
     */
    public static final String IIOT_PROGRAM_USER_PROGRAM = "iiot_program_user_program";
    public static final String IIOT_THING_MODEL = "iiot_thing_model";
    public static final String IIOT_THING_ENTITY = "iiot_thing_entity";
    public static final String IIOT_THING_PROPERTY = "iiot_thing_property";
    public static final String IIOT_THING_ORDER = "iiot_thing_order";
    // </editor-fold>

    // <editor-fold desc="字段">
    public static final String ENTITY_ID = "entity_id";
    /**
     * Column and field names of thing records.
     */
    public static final String MODEL_ID = "model_id";
    public static final String ENTITY_NAME = "entity_name";
    public static final String CUSTOM_PROPERTY_ID = "custom_property_id";
    public static final String PROPERTY_ID = "property_id";
    public static final String NAME = "name";
    public static final String TS = "ts";
    public static final String CLOUD_TS = "cloud_ts";

    /**
     * 质量
     */
    public static final String QS = "qs";

    /**
     * Kept apart from TS and CLOUD_TS as a third timestamp field.
     */
    public static final String BASIC_TS = "basic_ts";

    /**
     * Paired with VALUE, so a change record can carry both the previous and the new reading.
     */
    public static final String OLD_VALUE = "old_value";
    public static final String VALUE = "value";

    // </editor-fold>

    // <editor-fold desc="数据库">
    public static final String MEASUREMENT = "device_tag_value";

    /**
     * Storage identifiers for measurements, offline monitoring and the Redis source.
     */
    public static final String OFFLINE_MONITOR = "offline_monitor";

    public static final String REDIS_ID = "redis";
    // </editor-fold>

    public static final String SYS_FUNCTION_PATTERN = "((iiot|\\$)([^\\(\\;])*\\(([^\\)])*\\))";

    /**
     * Regex that captures calls starting with "iiot" or "$", followed by characters other than "("
     * or ";", then one parenthesised argument list with no ")" inside.
     */
    public static final String SCRIPT_PARAM_PATTERN = "$[a-zA-Z0-9\\_]+$";

    /**
     * Placeholder token wrapped in "$" that marks where the record set goes in a script.
     */
    public static final String SYS_RECORD_SET = "$iiotRecordSet$";

    public static final String SYS_MOCK_PARAMS = "$iiotMockParams$";

    /**
     * The same token as SYS_MOCK_PARAMS with each "$" escaped, so it can be used as a regex in
     * replaceAll.
     */
    public static final String SYS_MOCK_PARAMS_REPLACE = "\\$iiotMockParams\\$";

    public static final String PROGRAM_QUEUE_ID = "program_queue_id";

    /**
     * Format templates: String.format(RULE_PROGRAM, 5) gives "rule_program_5".
     */
    public static final String RULE_PROGRAM = "rule_program_%s";

    public static final String RULE_SCRIPT = "rule_script_%s";

    /**
     * Column list plus a TAGS clause keyed by rule_id for program history. BINARY sizes limit
     * program_content to 50000 bytes and result to 5000.
     */
    public static final String TABLE_PROGRAM_HISTORY_SCHEMA = "(time TIMESTAMP, create_time BINARY(30)," +
            "execute_times BIGINT,program_content BINARY(50000),result BINARY(5000)) TAGS (rule_id BINARY(100))";

    /**
     * Redis-style colon-separated channel names.
     */
    public static final String EXECUTE_ORDER_COMMON_CHANNEL = "iiot:queue:data:execute_order_common";

    public static class RedisKey {
        public static final String DATA_CHANNEL = "iiot:queue:data:userprogram";
    }

    /**
     * Keys for the context map used in aggregation runs.
     */
    public static class AggContextKey {
        public static final String ENTITY_IDS = "entityIds";
        public static final String AGG_START_TIME = "aggStartTime";
        public static final String AGG_END_TIME = "aggEndTime";
        public static final String AGG_NEXT_DURATION = "aggNextDuration";
        public static final String NEXT_TIME = "next_time";
        //在哪个对象里面存枚举变量 -- 必须放在RecordSet中的变量 （非用户输入或非程序自动计算）
        public static final String STORE_MODEL_NAME = "storeModelName";
        //在那个模型下的哪条记录的id
        public static final String RULE_ID = "ruleId";
    }

}
