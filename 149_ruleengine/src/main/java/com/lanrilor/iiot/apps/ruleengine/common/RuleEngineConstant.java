/*
 * Holds the fixed names the rule engine shares across its code: app and component identifiers,
 * database and table names with their column schemas, Redis keys, context-map keys and shared JSON
 * mappers. The non-final static slots include the current app, service, replica and deployment
 * names and the RecordSet handles in Rs. They are null until something assigns them, so readers
 * must run after that assignment, and any value set is seen by every caller in the JVM.
 */
package com.lanrilor.iiot.apps.ruleengine.common;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.lanrilor.snest.engine.data.RecordSet;

import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

public class RuleEngineConstant {

    /**
     * Non-final and not initialized, so it reads null until assigned; CURRENT_SERVICE_NAME,
     * CURRENT_REPLICA_NAME and DEPLOYMENT below behave the same way.
     */
    public static String CURRENT_APP_NAME;

    public static String THING_APP_NAME = "iiot_thing";

    public static final String IIOT_PROGRAM_USER_PROGRAM = "iiot_program_user_program";
    public static final String CUSTOM_PROPERTY_ID = "custom_property_id";

    public static final String PRE_AGGREGATION = "aggregation_";

    public static final String IIOT_TIME_WINDOW = "iiot_time_window";
    public static final String IIOT_TIME_WINDOW_TASK_INFO = "iiot_time_window_task_info";
    public static final String IIOT_TIME_WINDOW_TASK_SCHEDULER = "iiot_time_window_task_scheduler";

    public static final String IIOT_REDIS_UTILS = "redis_utils";
    public static final String IIOT_RULE_ENGINE = "iiot_ruleengine";
    public static final String IIOT_RULE_ENGINE_VERSION = "iiot_ruleengine_version";
    public static final String IIOT_RULE_ENGINE_NODE = "iiot_ruleengine_node";
    public static final String IIOT_RULE_ENGINE_NODE_VERSION = "iiot_ruleengine_node_version";
    public static final String IIOT_RULE_ENGINE_NODE_CATEGORY = "iiot_ruleengine_node_category";
    public static final String IIOT_RULE_ENGINE_NODE_TYPE = "iiot_ruleengine_node_type";
    public static final String IIOT_RULE_ENGINE_EXECUTE_INSTANCE = "iiot_ruleengine_execute_instance";
    public static final String IIOT_RULE_ENGINE_EXECUTE_LOG = "iiot_ruleengine_execute_log";

    public static final String IIOT_TASK_SCHEDULER = "iiot_task_scheduler";

    /**
     * Holds the same text as IIOT_RULE_ENGINE. The two table-name constants below also equal
     * IIOT_RULE_ENGINE_EXECUTE_INSTANCE and IIOT_RULE_ENGINE_EXECUTE_LOG, so changing one of a
     * pair without the other makes them differ.
     */
    public static final String DB_RULE_ENGINE = "iiot_ruleengine";

    public static final String TABLE_RULE_ENGINE_EXE_INST = "iiot_ruleengine_execute_instance";
    /**
     * Column list for the execute-instance table, starting with a space so it can be appended
     * straight after a table name; rule_engine_id is a tag rather than a column, and input and
     * output each hold up to 20480 bytes.
     */
    public static final String TABLE_RULE_ENGINE_EXE_INST_SCHEMA = " (time TIMESTAMP, id BINARY(64), rule_engine_current_version_id BINARY(64), rule_engine_name BINARY(128), execute_status BINARY(16), execute_input BINARY(20480), execute_start_time TIMESTAMP, execute_end_time TIMESTAMP, execute_spend_millis BIGINT, execute_output BINARY(20480)) TAGS (rule_engine_id BINARY(64))";

    public static final String TABLE_RULE_ENGINE_EXE_LOG = "iiot_ruleengine_execute_log";
    /**
     * Column list for the log table in the same form, tagged by both rule id and node id; content,
     * error_message, message_in and message_out are each 10240 bytes, the same figure as
     * MAX_EXECUTE_LOG_CONTEXT_LENGTH, so keep the two in step.
     */
    public static final String TABLE_RULE_ENGINE_EXE_LOG_SCHEMA = " (time TIMESTAMP, execute_instance_id BINARY(64), rule_engine_current_version_id BINARY(64), rule_engine_name BINARY(128), rule_engine_node_name BINARY(128), execute_status BINARY(16), execute_start_time TIMESTAMP, execute_end_time TIMESTAMP, execute_spend_millis BIGINT, content BINARY(10240), error_message BINARY(10240), message_in BINARY(10240), message_out BINARY(10240))TAGS (rule_engine_id BINARY(64), rule_engine_node_id BINARY(64))";

    /**
     * Produces 17 digits with no separators: four for the year, two each for month through
     * seconds, then three for milliseconds. DateTimeFormatter is immutable, so this one shared
     * instance can be used from any thread.
     */
    public static final DateTimeFormatter TIMESTAMP_DTF = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");

    /**
     * 缓存key【单节点服务启动】的有效期。
     * <p>
     * 单位：秒
     */
    public static final int TTL_KEY_SINGLE_NODE_SERVICE = 60 * 2;

    /**
     * 缓存key【历史数据兼容】锁的有效期。
     * <p>
     * 单位：秒
     */
    public static final int TTL_KEY_HISTORY_DATA_COMPATIBLE_LOCK = 5 * 60;
    /**
     * 单个节点执行日志中，content字段最大存储数据大小
     */
    public static final int MAX_EXECUTE_LOG_CONTEXT_LENGTH = 10240;
    /**
     * 当前服务名称
     */
    public static String CURRENT_SERVICE_NAME;
    /**
     * 当前副本名称
     */
    public static String CURRENT_REPLICA_NAME;
    /**
     * iiot_ruleengine 部署方式
     */
    public static String DEPLOYMENT;

    public static final String ENTITY_ID = "entity_id";
    public static final String CURRENT_VALUE = "current_value";
    public static final String VALUE = "value";
    /**
     * Arrays.asList gives a fixed-size list: set works, but add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<String> SYSTEM_PROPERTIES = Arrays.asList("sie_online", "sie_workStatus", "sie_location");

    /**
     * Shared by every user of this class, so a configuration change on either mapper affects all
     * of them.
     */
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    public static final Gson GSON = new Gson();

    /**
     * Static RecordSet slots shared process-wide; none is assigned here, so each is null until
     * set.
     */
    public static class Rs {
        /**
         * 当前服务配置信息 RecordSet
         */
        public static RecordSet RS_CONFIG;

        public static RecordSet RS_LOG;

        public static RecordSet RS_ENTITY_INFO;

        public static RecordSet RULE_ENGINE_CACHE_RS;

        public static RecordSet RULE_TIME_WINDOW_PROCESSOR_RS;

        public static RecordSet RULE_ENGINE_RS;

        public static RecordSet TAG_VALUE_RS;

        public static RecordSet SCRIPT_PROCESSOR_RS;

        public static RecordSet REDIS_RS;

        public static RecordSet RS_CHANNEL;
    }

    /**
     * KEY_SINGLE_NODE_SERVICE takes the service name and then the replica name, so String.format
     * with "svc" and "r1" gives iiot:ruleengine:single_node_service:svc:r1. Its lifetime constant
     * above is 60 * 2 = 120 seconds, while the history-compatibility lock uses 5 * 60 = 300
     * seconds.
     */
    public static class RedisKey {

        /**
         * 数据消息通道
         */
        public static final String DATA_CHANNEL = "iiot:queue:data:ruleengine";

        public static final String RULE_CONTEXT = "iiot:data:rulecontext";

        public static final String KEY_FLOW_SHARED_VAR_PREFIX = "iiot:ruleengine:flow";
        public static final String KEY_GLOBAL_SHARED_VAR_PREFIX = "iiot:ruleengine:global";
        public static final String KEY_ENV_SHARED_VAR_PREFIX = "iiot:ruleengine:env";
        /**
         * 实例共享变量键前缀
         */
        public static final String KEY_INST_SHARED_VAR_PREFIX = "iiot:ruleengine:inst";

        /**
         * 规则引擎锁
         */
        public static final String RULE_ENGINE_LOCK = "";


        /**
         * 字符串 - 【单节点服务启动】
         * 拼接部分：服务名称 + 副本名称
         */
        public static final String KEY_SINGLE_NODE_SERVICE = "iiot:ruleengine:single_node_service:%s:%s";

        /**
         * 字符串 - 【历史数据兼容】处理区间锁
         */
        public static final String KEY_HISTORY_DATA_COMPATIBLE_LOCK = "iiot:ruleengine:history_data_compatible";
        /**
         * subscribe redis key
         */
        public static final String FLOW_ENV_VAR = "iiot:ruleengine:env:%";
    }

    public static final String KEY_EXECUTE_INSTANCE = "__instance";

    /**
     * 属性聚合处理逻辑中，用于上下文中体现各属性情况
     */
    public static class AggContextKey {
        public static final String ENTITY_IDS = "entityIds";
        public static final String AGG_START_TIME = "aggStartTime";
        public static final String AGG_END_TIME = "aggEndTime";
        public static final String AGG_NEXT_DURATION = "aggNextDuration";
    }
}
