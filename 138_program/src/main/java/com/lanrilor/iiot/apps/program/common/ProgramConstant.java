/*
 * Shared string constants for the program app: table, column and measurement names, regular
 * expressions for finding system-function calls and $-wrapped parameters in script text, reserved
 * variable names, a queue key, name templates and a table schema. CURRENT_APP_NAME, DEPLOYMENT and
 * the service and replica names are non-final and start null, so they must be assigned before any
 * reader uses them; THING_APP_NAME has a default but can also be overwritten.
 */
package com.lanrilor.iiot.apps.program.common;

public class ProgramConstant {
	public static String CURRENT_APP_NAME;
	public static String THING_APP_NAME = "iiot_thing";
	public static String DEPLOYMENT;
	public static String CURRENT_SERVICE_NAME;
	public static String CURRENT_REPLICA_NAME;
	public final static String IIOT_THING_TAGVALUE = "iiot_thing_entity_tagvalue";
	public final static String IIOT_PROGRAM_USER_PROGRAM = "iiot_program_user_program";
	public final static String IIOT_THING_MODEL = "iiot_thing_model";
	public final static String IIOT_THING_ENTITY = "iiot_thing_entity";
	public final static String IIOT_THING_PROPERTY = "iiot_thing_property";
	public final static String IIOT_THING_ORDER = "iiot_thing_order";
	public final static String ENTITY_ID = "entity_id";
	public final static String MODEL_ID = "model_id";
	public final static String ENTITY_NAME = "entity_name";

	public final static String CUSTOM_PROPERTY_ID = "custom_property_id";

	public final static String PROPERTY_ID = "property_id";
	public final static String NAME = "name";
	public final static String TS = "ts";
	public final static String CLOUD_TS = "cloud_ts";
	public final static String QS = "qs";
	public final static String BASIC_TS = "basic_ts";
	public final static String OLD_VALUE = "old_value";
	public final static String VALUE = "value";

	public final static String MEASUREMENT = "device_tag_value";

	public final static String OFFLINE_MONITOR = "offline_monitor";

	public final static String REDIS_ID = "redis";

	/**
	 * 系统函数正则表达式
	 * iiot或$开头，)结尾，( 之前的字符不能是(或者分号，( 后面的字符不能是)
	 */
	public final static String SYS_FUNCTION_PATTERN = "((iiot|\\$)([^\\(\\;])*\\(([^\\)])*\\))";
	/**
	 * Matches a dollar sign, one or more letters, digits or underscores, then a dollar sign, so
	 * "$aggStartTime$" matches but "$$" does not.
	 */
	public final static String SCRIPT_PARAM_PATTERN = "\\$[a-zA-Z0-9\\_]+\\$";

	/**
	 * 系统变量名
	 */
	public final static String SYS_RECORD_SET = "$iiotRecordSet$";
	public final static String SYS_MOCK_PARAMS = "$iiotMockParams$";
	/**
	 * Same name as SYS_MOCK_PARAMS with each dollar escaped, because an unescaped $ in a Java
	 * regex is an end anchor and would never match the literal text.
	 */
	public final static String SYS_MOCK_PARAMS_REPLACE = "\\$iiotMockParams\\$";
	public final static String PROGRAM_QUEUE_ID = "program_queue_id";

	public static class RedisKey {
		public final static String DATA_CHANNEL = "iiot:queue:data:userprogram";
	}
	
	/**
	 * The %s is filled by String.format, so an id of 7 gives "rule_program_7".
	 */
	public static final String RULE_PROGRAM = "rule_program_%s";
	public static final String RULE_SCRIPT = "rule_script_%s";

	public final static String TABLE_PROGRAM_HISTORY_SCHEMA = "(time TIMESTAMP, create_time BINARY(30),execute_times BIGINT,program_content BINARY(50000),result BINARY(5000)) TAGS (rule_id BINARY(100))";
	
	public static class AggContextKey {
		/**
		 * These keys have the $name$ shape that SCRIPT_PARAM_PATTERN matches.
		 */
		public static final String ENTITY_IDS = "$entityIds$";
		public static final String AGG_START_TIME = "$aggStartTime$";
		public static final String AGG_END_TIME = "$aggEndTime$";
        public static final String AGG_NEXT_DURATION = "$aggNextDuration$";
        public static final String STORE_MODEL_NAME = "$storeModelName$";
	}

}
