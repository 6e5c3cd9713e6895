/*
 * Holds the names this program module shares: table and column names, Redis and aggregation key
 * strings, regular expressions for spotting system function calls, format templates for rule names
 * and a history table schema.
 */
package com.lanrilor.iiot.apps.program.common;

public class ProgramConstant {
    /**
     * CURRENT_APP_NAME, DEPLOYMENT, CURRENT_SERVICE_NAME and CURRENT_REPLICA_NAME have no
     * initializer, so each stays null until some code assigns it.
     */
    public static String CURRENT_APP_NAME;
    public static String THING_APP_NAME = "iiot_thing";
    public static String DEPLOYMENT;
    public static String CURRENT_SERVICE_NAME;
    public static String CURRENT_REPLICA_NAME;


    public static final String IIOT_THING_TAGVALUE = "iiot_thing_entity_tagvalue";

    public static final String IIOT_PROGRAM_USER_PROGRAM = "iiot_program_user_program";

    public static final String IIOT_THING_MODEL = "iiot_thing_model";

    public static final String IIOT_THING_ENTITY = "iiot_thing_entity";

    public static final String IIOT_THING_PROPERTY = "iiot_thing_property";

    public static final String IIOT_THING_ORDER = "iiot_thing_order";

    public static final String ENTITY_ID = "entity_id";  //实体id

    public static final String MODEL_ID = "model_id"; //模型id

    public static final String ENTITY_NAME = "entity_name";  //实体名称

    public static final String CUSTOM_PROPERTY_ID = "custom_property_id";  //自定义属性id

    public static final String PROPERTY_ID = "property_id";  //属性id

    public static final String NAME = "name";  //名称

    public static final String TS = "ts";  //时间

    public static final String CLOUD_TS = "cloud_ts";  //云端时间

    public static final String QS = "qs";  //质量戳

    public static final String BASIC_TS = "basic_ts";  //真实时间

    public static final String OLD_VALUE = "old_value";

    public static final String VALUE = "value";

    public static final String MEASUREMENT = "device_tag_value";

    public static final String OFFLINE_MONITOR = "offline_monitor";

    public static final String REDIS_ID = "redis";

    /**
     * Matches text that starts with iiot or a dollar sign, has a name free of "(" and ";", then
     * one bracketed argument list with no inner ")"; for example $f(a,b) matches whole.
     */
    public static final String SYS_FUNCTION_PATTERN = "((iiot|\\$)([^\\(\\;])*\\(([^\\)])*\\))";

    public static final String SCRIPT_PARAM_PATTERN = "$[a-zA-Z0-9\\_]+$";

    public static final String SYS_RECORD_SET = "$iiotRecordSet$";
    public static final String SYS_MOCK_PARAMS = "$iiotMockParams$";
    /**
     * Regex-escaped form of SYS_MOCK_PARAMS, needed because a bare $ in a pattern is an
     * end-of-input anchor, so replaceAll with the plain marker would not find it.
     */
    public static final String SYS_MOCK_PARAMS_REPLACE = "\\$iiotMockParams\\$";

    public static final String PROGRAM_QUEUE_ID = "program_queue_id";

    /**
     * Format template: String.format(RULE_PROGRAM, 42) yields rule_program_42, and RULE_SCRIPT
     * works the same way.
     */
    public static final String RULE_PROGRAM = "rule_program_%s";

    public static final String RULE_SCRIPT = "rule_script_%s";


    /**
     * Column definitions plus a TAGS clause keyed by rule_id; program_content is capped at
     * BINARY(50000) and result at BINARY(5000).
     */
    public static final String TABLE_PROGRAM_HISTORY_SCHEMA = "(time TIMESTAMP, create_time BINARY(30)," +
            "execute_times BIGINT," +
            "program_content BINARY(50000)," +
            "result BINARY(5000)) TAGS (rule_id BINARY(100))";

    public static class RedisKey {
        public static final String DATA_CHANNEL = "iiot:queue:data:userprogram";//队列
    }

    public static class AggContextKey {
        public static final String ENTITY_IDS = "entityIds";
        public static final String AGG_START_TIME = "aggStartTime";
        public static final String AGG_END_TIME = "aggEndTime";
        public static final String AGG_NEXT_DURATION = "aggNextDuration";
        public static final String STORE_MODEL_NAME = "storeModelName";
        public static final String RULE_ID = "ruleId";
    }


}
