/*
 * Gathers the rule engine's shared constants: Redis key patterns and their lifetime values, names
 * of rule-engine services, the database and tables, column definitions for the execution-instance
 * and node-log tables, keys for calculation contexts and messages, and shared JSON mapper
 * instances. A few static fields are not final and hold null, or a default, until other code
 * assigns them. The nested Rs class keeps RecordSet slots the same way, so anything reading these
 * fields must run after they are assigned.
 */
package com.lanrilor.iiot.apps.ruleengine.common;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.lanrilor.snest.engine.data.RecordSet;

import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

public class RuleEngineConstant {

    //当前应用名
    public static String CURRENT_APP_NAME;

    /**
     * Unlike CURRENT_APP_NAME, this field starts with a value, but it is not final, so any code
     * can overwrite it for every reader in the process.
     */
    public static String THING_APP_NAME = "iiot_thing";

    public static final String IIOT_PROGRAM_USER_PROGRAM = "iiot_program_user_program";

    //redis key
    public static class RedisKey {
        public static final String DATA_CHANNEL = "iiot:queue:data:ruleengine";

        public static final String RULE_CONTEXT = "iiot:data:rulecontext";

        /**
         * There is one prefix for each shared-variable scope, matching the flow, global, env and
         * instance scopes that RuntimeContext exposes.
         */
        public final static String KEY_FLOW_SHARED_VAR_PREFIX = "iiot:ruleengine:flow";
        public final static String KEY_GLOBAL_SHARED_VAR_PREFIX = "iiot:ruleengine:global";
        public final static String KEY_ENV_SHARED_VAR_PREFIX = "iiot:ruleengine:env";
        public final static String KEY_INST_SHARED_VAR_PREFIX = "iiot:ruleengine:inst";
        public final static String RULE_ENGINE_LOCK = "";
        /**
         * 单节点作用域内服务防重复的 key，带两个格式化参数
         */
        public final static String KEY_SINGLE_NODE_SERVICE = "iiot:ruleengine:single_node_service:%s:%s";


        // 创建历史数据流计算实例 兼容锁
        public final static String KEY_HISTORY_DATA_COMPATIBLE_LOCK = "iiot:ruleengine:history_data_compatible";

        public final static String FLOW_ENV_VAR = "iiot:ruleengine:env:%";


    }


    //计算数据上下文的key
    public static final String CUSTOM_PROPERTY_ID = "custom_property_id";
    public static final String PRE_AGGREGATION = "aggregation_";

    /**
     * These are the key names for the aggregation entries of a calculation data context: the
     * entity ids, the start and end of the aggregation, and the next duration.
     */
    public static class AggContextKey {
        public static final String ENTITY_IDS = "entityIds";
        public static final String AGG_START_TIME = "aggStartTime";
        public static final String AGG_END_TIME = "aggEndTime";
        public static final String AGG_NEXT_DURATION = "aggNextDuration";
    }


    ////////////////////////////////////////
    /////////// 规则引擎相关

    public static final String IIOT_TIME_WINDOW = "iiot_time_window";

    public static final String IIOT_TIME_WINDOW_TASK_INFO = "iiot_time_window_task_info";

    public static final String IIOT_TIME_WINDOW_TASK_SCHEDULER = "iiot_time_window_task_scheduler";

    public static final String IIOT_REDIS_UTILS = "redis_utils";

    //流程服务
    public static final String IIOT_RULE_ENGINE = "iiot_ruleengine";

    //流程执行器
    public static final String IIOT_RULE_ENGINE_EXECUTOR = "iiot_ruleengine_executor";

    //流程版本
    public static final String IIOT_RULE_ENGINE_VERSION = "iiot_ruleengine_version";

    //流程节点
    public static final String IIOT_RULE_ENGINE_NODE = "iiot_ruleengine_node";

    //流程节点版本
    public static final String IIOT_RULE_ENGINE_NODE_VERSION = "iiot_ruleengine_node_version";

    //流程节点分类
    public static final String IIOT_RULE_ENGINE_NODE_CATEGORY = "iiot_ruleengine_node_category";

    //流程节点类型
    public static final String IIOT_RULE_ENGINE_NODE_TYPE = "iiot_ruleengine_node_type";

    // 规则引擎执行实例管理
    public static final String IIOT_RULE_ENGINE_EXECUTE_INSTANCE = "iiot_ruleengine_execute_instance";

    // 规则引擎日志
    public static final String IIOT_RULE_ENGINE_EXECUTE_LOG = "iiot_ruleengine_execute_log";

    // 规则引擎任务调度
    public static final String IIOT_TASK_SCHEDULER = "iiot_task_scheduler";

    /**
     * This is the lifetime value for keys built with String.format from KEY_SINGLE_NODE_SERVICE
     * and its two %s arguments; it is a plain int, so its unit is whatever the caller applies.
     */
    public static final int TTL_KEY_SINGLE_NODE_SERVICE = 120;

    /**
     * This is the lifetime for KEY_HISTORY_DATA_COMPATIBLE_LOCK, 300 against the 120 used for
     * single-node service keys.
     */
    public static final int TTL_KEY_HISTORY_DATA_COMPATIBLE_LOCK = 300;

    ////////////////////////////////////////
    /////////// TD 相关
    // 数据库
    public static final String DB_RULE_ENGINE = IIOT_RULE_ENGINE;
    // 规则引擎执行实例表名
    public static final String TABLE_RULE_ENGINE_EXE_INST = IIOT_RULE_ENGINE_EXECUTE_INSTANCE;
    /**
     * The schema starts with a space so it reads correctly when concatenated directly after a
     * table name; the columns before TAGS are per-row values led by time, and rule_engine_id is
     * the tag. Input and output columns are BINARY(20480), twice the log columns. The node-log
     * schema below reads MAX_EXECUTE_LOG_CONTEXT_LENGTH before its declaration; that compiles and
     * yields BINARY(10240) for content, error_message, message_in and message_out, because that
     * int is a compile-time constant.
     */
    public static final String TABLE_RULE_ENGINE_EXE_INST_SCHEMA = " (time TIMESTAMP, id BINARY(64), rule_engine_current_version_id BINARY(64)" +
            ", rule_engine_name BINARY(128), execute_status BINARY(16), execute_input BINARY(20480), execute_start_time TIMESTAMP" +
            ", execute_end_time TIMESTAMP, execute_spend_millis BIGINT, execute_output BINARY(20480)) TAGS (rule_engine_id BINARY(64))";
    // 规则引擎节点执行日志表名
    public static final String TABLE_RULE_ENGINE_EXE_LOG = IIOT_RULE_ENGINE_EXECUTE_LOG;
    // 规则引擎节点执行日志表结构
    public static final String TABLE_RULE_ENGINE_EXE_LOG_SCHEMA = " (time TIMESTAMP, execute_instance_id BINARY(64)" +
            ", rule_engine_current_version_id BINARY(64), rule_engine_name BINARY(128), rule_engine_node_name BINARY(128), execute_status BINARY(16), execute_start_time TIMESTAMP" +
            ", execute_end_time TIMESTAMP, execute_spend_millis BIGINT, content BINARY(" + RuleEngineConstant.MAX_EXECUTE_LOG_CONTEXT_LENGTH + ")" +
            ", error_message BINARY(" + RuleEngineConstant.MAX_EXECUTE_LOG_CONTEXT_LENGTH + ")" +
            ", message_in BINARY(" + RuleEngineConstant.MAX_EXECUTE_LOG_CONTEXT_LENGTH + ")" +
            ", message_out BINARY(" + RuleEngineConstant.MAX_EXECUTE_LOG_CONTEXT_LENGTH + "))TAGS (rule_engine_id BINARY(64), rule_engine_node_id BINARY(64))";

    /**
     * The pattern yields 17 digits, from year to milliseconds, with no separators, so string order
     * matches time order. DateTimeFormatter is immutable, so one instance can be shared.
     */
    public static final DateTimeFormatter TIMESTAMP_DTF = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");

    /**
     * 执行日志内容字段最大长度
     */
    public static final int MAX_EXECUTE_LOG_CONTEXT_LENGTH = 10240;

    /**
     * These three, like CURRENT_APP_NAME, are non-final and stay null until other code assigns
     * them.
     */
    public static String CURRENT_SERVICE_NAME;

    public static String CURRENT_REPLICA_NAME;

    public static String DEPLOYMENT;

    public static final String ENTITY_ID = "entity_id";

    public static final String CURRENT_VALUE = "current_value";

    public static final String VALUE = "value";

    /**
     * Arrays.asList gives a fixed-size list: add or remove throws UnsupportedOperationException.
     */
    public static final List<String> SYSTEM_PROPERTIES = Arrays.asList("sie_online", "sie_workStatus", "sie_location");

    /**
     * There is one Jackson mapper and one Gson instance for all callers instead of one per use, so
     * any configuration applied to OBJECT_MAPPER affects every user.
     */
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public static final Gson GSON = new Gson();

    public static final String KEY_EXECUTE_INSTANCE = "__instance";

    public static final String MSG_PAYLOAD = "payload";

    public static final String MSG_TOPIC = "topic";

    /**
     * These are static RecordSet slots that stay null until other code assigns them; every reader
     * then shares the same instance.
     */
    public static class Rs {

        public static RecordSet RS_LOG;

        public static RecordSet RS_ENTITY_INFO;

        public static RecordSet RULE_ENGINE_CACHE_RS;

        public static RecordSet RULE_TIME_WINDOW_PROCESSOR_RS;

        public static RecordSet RULE_ENGINE_RS;

        public static RecordSet TAG_VALUE_RS;

        public static RecordSet SCRIPT_PROCESSOR_RS;

        public static RecordSet REDIS_RS;

        public static RecordSet RS_CHANNEL;

        public static RecordSet RS_CONFIG;

        public static RecordSet RS_TASK;


    }

}
