/*
 * Holds the rule engine's shared names and settings: database and table names with their column
 * schemas, configuration keys each followed by a paired numeric constant, message field names,
 * Redis key names and templates, and process-wide mutable handles. Every member is static, so any
 * class reads the same values without creating an instance. The non-final fields are the current
 * app, service, replica and deployment names and the record sets in Rs. Apart from THING_APP_NAME,
 * they start as null and hold whatever was last assigned, so code that reads them must run after
 * they are set.
 */
package com.lanrilor.iiot.apps.ruleengine.common;

import com.google.gson.Gson;
import com.lanrilor.snest.engine.data.RecordSet;

import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class RuleEngineConstant {
    /**
     * Non-final and null until assigned; every reader in the process sees the same value.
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
    public static final String IIOT_RULE_ENGINE_EXECUTOR = "iiot_ruleengine_executor";
    public static final String IIOT_RULE_ENGINE_VERSION = "iiot_ruleengine_version";
    public static final String IIOT_RULE_ENGINE_NODE = "iiot_ruleengine_node";
    public static final String IIOT_RULE_ENGINE_NODE_VERSION = "iiot_ruleengine_node_version";
    public static final String IIOT_RULE_ENGINE_NODE_CATEGORY = "iiot_ruleengine_node_category";
    public static final String IIOT_RULE_ENGINE_NODE_TYPE = "iiot_ruleengine_node_type";
    public static final String IIOT_RULE_ENGINE_EXECUTE_INSTANCE = "iiot_ruleengine_execute_instance";
    public static final String IIOT_RULE_ENGINE_EXECUTE_LOG = "iiot_ruleengine_execute_log";
    public static final String IIOT_RULE_ENGINE_FUNCTION_NODE_LOG = "iiot_ruleengine_function_node_log";

    public static final String IIOT_TASK_SCHEDULER = "iiot_task_scheduler";
    public static final String IIOT_THING_TAGVALUE = "iiot_thing_entity_tagvalue";
    public static final String IIOT_PROGRAM_TAG_VALUE_FUNC = "iiot_program_tag_value_func";
    public static final String IIOT_BASE_GROUP = "iiot_base_group";
    public static final String IIOT_SYSTEM_CONFIGURATION = "iiot_system_configuration";
    /**
     * Same string as IIOT_RULE_ENGINE, and TABLE_RULE_ENGINE_EXE_INST equals
     * IIOT_RULE_ENGINE_EXECUTE_INSTANCE, so either name of each pair refers to the same database
     * or table.
     */
    public static final String DB_RULE_ENGINE = "iiot_ruleengine";
    public static final String TABLE_RULE_ENGINE_EXE_INST = "iiot_ruleengine_execute_instance";
    //status-执行状态，input-输入msg，start_time，end_time，spend_ms，output-过程中数据和最终节点输出数据
    public static final String TABLE_RULE_ENGINE_EXE_INST_SCHEMA = " (time TIMESTAMP, id BINARY(64), rule_engine_current_version_id BINARY(64), rule_engine_name BINARY(128),rule_engine_node_id BINARY(128), rule_engine_node_name BINARY(500), execute_status BINARY(16), execute_input BINARY(20480), execute_start_time TIMESTAMP, execute_end_time TIMESTAMP, execute_spend_millis BIGINT, execute_output BINARY(20480)) TAGS (rule_engine_id BINARY(64))";
    /**
     * Each schema string begins with a space so it can be appended directly after its table name,
     * e.g. TABLE_RULE_ENGINE_EXE_LOG + TABLE_RULE_ENGINE_EXE_LOG_SCHEMA gives
     * "iiot_ruleengine_execute_log (time TIMESTAMP, ...) TAGS (rule_engine_id ...,
     * rule_engine_node_id ...)"; the identifiers in TAGS sit apart from the row columns.
     */
    public static final String TABLE_RULE_ENGINE_EXE_LOG = "iiot_ruleengine_execute_log";
    public static final String TABLE_RULE_ENGINE_EXE_LOG_SCHEMA = " (time TIMESTAMP, execute_instance_id BINARY(64), rule_engine_current_version_id BINARY(64), rule_engine_name BINARY(128), rule_engine_node_name BINARY(128), execute_status BINARY(16), execute_start_time TIMESTAMP, execute_end_time TIMESTAMP, execute_spend_millis BIGINT, content BINARY(10240), error_message BINARY(10240), message_in BINARY(10240), message_out BINARY(10240)) TAGS (rule_engine_id BINARY(64), rule_engine_node_id BINARY(64))";
    public static final String TABLE_RULE_ENGINE_FUNC_NODE_LOG = "iiot_ruleengine_function_node_log";
    public static final String TABLE_RULE_ENGINE_FUNC_NODE_LOG_SCHEMA = " (time TIMESTAMP, execute_instance_id BINARY(64), rule_engine_current_version_id BINARY(64), rule_engine_name BINARY(128), rule_engine_node_name BINARY(128), level BINARY(16), content BINARY(10240), exception_stack_trace BINARY(20480)) TAGS (rule_engine_id BINARY(64), rule_engine_node_id BINARY(64))";
    /**
     * Fixed-width 17-digit stamp from year to millisecond, so formatted strings sort in time
     * order; DateTimeFormatter is immutable and can be shared across threads.
     */
    public static final DateTimeFormatter TIMESTAMP_DTF = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
    /**
     * Matches the BINARY(10240) width of the content, error_message, message_in and message_out
     * columns in the execute log schema.
     */
    public static final int MAX_EXECUTE_LOG_CONTEXT_LENGTH = 10240;

    public static String CURRENT_SERVICE_NAME;
    public static String CURRENT_REPLICA_NAME;

    public static String DEPLOYMENT;

    public static final String ENTITY_ID = "entity_id";
    public static final String CURRENT_VALUE = "current_value";
    public static final String VALUE = "value";
    /**
     * Fixed-size list from Arrays.asList: add and remove throw UnsupportedOperationException.
     */
    public static final List<String> SYSTEM_PROPERTIES = Arrays.asList("sie_online", "sie_workStatus", "sie_location");

    /**
     * Gson instances are thread-safe, so this single instance can serve all callers.
     */
    public static final Gson GSON = new Gson();

    /**
     * 实例变量键
     */
    public static final String KEY_EXECUTE_INSTANCE = "__instance";

    /**
     * 锁定历史数据兼容调度执行，处理时间
     */
    public static final int LOCK_HISTORY_DATA_COMPATIBLE_TTL = 3 * 60 * 1000;

    /**
     * 配置项： 批量处理执行实例时，每次最大批处理量
     */
    public static final String KEY_EXECUTE_INSTANCE_MAX_BATCH_SIZE = "ruleengine.execute_instance.max_batch_size";
    /**
     * Numeric partner of the configuration key declared just above it, here 10000 records per
     * batch; every KEY_ setting in this block is followed by such a constant.
     */
    public static final int EXECUTE_INSTANCE_MAX_BATCH_SIZE_DV = 10000;

    /**
     * 配置项： 批量处理执行实例时，两次批处理的间隔毫秒数
     */
    public static final String KEY_EXECUTE_INSTANCE_INTERVAL = "ruleengine.execute_instance.interval";
    /**
     * 2000 milliseconds, a two-second gap between batches.
     */
    public static final int EXECUTE_INSTANCE_INTERVAL_DV = 2000;

    /**
     * 配置项： 批量处理执行实例时，使用的线程数
     */
    public static final String KEY_EXECUTE_INSTANCE_THREAD_NUM = "ruleengine.execute_instance.thread_num";
    /**
     * One thread; the execute log and function log blocks below repeat the same 10000 / 2000 ms /
     * 1 pattern.
     */
    public static final int EXECUTE_INSTANCE_THREAD_NUM_DV = 1;

    /**
     * 配置项： 批量处理执行日志时，每次最大批处理量
     */
    public static final String KEY_EXECUTE_LOG_MAX_BATCH_SIZE = "ruleengine.execute_log.max_batch_size";
    public static final int EXECUTE_LOG_MAX_BATCH_SIZE_DV = 10000;

    /**
     * 配置项： 批量处理执行日志时，两次批处理的间隔毫秒数
     */
    public static final String KEY_EXECUTE_LOG_INTERVAL = "ruleengine.execute_log.interval";
    public static final int EXECUTE_LOG_INTERVAL_DV = 2000;

    /**
     * 配置项： 批量处理执行日志时，使用的线程数
     */
    public static final String KEY_EXECUTE_LOG_THREAD_NUM = "ruleengine.execute_log.thread_num";
    public static final int EXECUTE_LOG_THREAD_NUM_DV = 1;

    /**
     * 配置项： 批量处理功能节点日志时，每次最大批处理量
     */
    public static final String KEY_FUNCTION_LOG_MAX_BATCH_SIZE = "ruleengine.function_log.max_batch_size";
    public static final int FUNCTION_LOG_MAX_BATCH_SIZE_DV = 10000;

    /**
     * 配置项： 批量处理功能节点日志时，两次批处理的间隔毫秒数
     */
    public static final String KEY_FUNCTION_LOG_INTERVAL = "ruleengine.function_log.interval";
    public static final int FUNCTION_LOG_INTERVAL_DV = 2000;

    /**
     * 配置项： 批量处理功能节点日志时，使用的线程数
     */
    public static final String KEY_FUNCTION_LOG_THREAD_NUM = "ruleengine.function_log.thread_num";
    public static final int FUNCTION_LOG_THREAD_NUM_DV = 1;

    /**
     * 配置项： 注入节点定时调度池大小
     */
    public static final String KEY_MSG_INJECT_CRON_EXECUTOR_SIZE = "ruleengine.inject_node.cron_executor_size";
    /**
     * Pool size of 80 for the inject-node cron scheduler named in the key.
     */
    public static final int MSG_INJECT_CRON_EXECUTOR_SIZE_DV = 80;

    public static final String MSG_PAYLOAD = "payload";
    public static final String MSG_TOPIC = "topic";
    /**
     * MSG_PAYLOAD with a trailing dot, the form that begins a nested field path under the payload.
     */
    public static final String MSG_PREFIX_PAYLOAD = "payload.";

    /**
     * 60 * 60 = 3600 seconds, one hour.
     */
    public static final long INST_VAR_EXPIRE_SECONDS = 60 * 60;

    /**
     * Accepts "payload" followed by zero or more segments, each a dot and then a possibly empty
     * run of word characters or CJK ideographs from U+4E00 to U+9FA5. For example, "payload",
     * "payload.temp", "payload.a.b" and even "payload." match, while "payloadX", "payload.a-b" and
     * "msg.payload" do not. Without the UNICODE_CHARACTER_CLASS flag, \w covers only ASCII
     * letters, digits and underscore.
     */
    public static final Pattern PATTERN_MSG_PAYLOAD = Pattern.compile("^payload(\\.[\\u4e00-\\u9fa5\\w]*)*$");

    /**
     * String names for entries of an aggregation context: the entity ids and the start, end and
     * next duration of the aggregation window.
     */
    public static class AggContextKey {
        public static final String ENTITY_IDS = "entityIds"; //实体ID
        public static final String AGG_START_TIME = "aggStartTime"; //聚合起始时间
        public static final String AGG_END_TIME = "aggEndTime"; //聚合结束时间
        public static final String AGG_NEXT_DURATION = "aggNextDuration";
    }

    /**
     * Keys containing %s are format templates: String.format(KEY_SINGLE_NODE_SERVICE, a, b) fills
     * both placeholders in order, while LOCK_TASK_MSG_INJECT_KEY takes one argument.
     */
    public static class RedisKey {
        public static final String DATA_CHANNEL = "iiot:queue:data:ruleengine";
        public static final String RULE_CONTEXT = "iiot:data:rulecontext";

        /**
         * The flow, global, environment and instance prefixes share the iiot:ruleengine namespace
         * and differ only in their last segment.
         */
        public static final String KEY_FLOW_SHARED_VAR_PREFIX = "iiot:ruleengine:flow"; // 流程共享变量
        public static final String KEY_GLOBAL_SHARED_VAR_PREFIX = "iiot:ruleengine:global"; // 全局共享变量

        public static final String KEY_ENV_SHARED_VAR_PREFIX = "iiot:ruleengine:env"; // 环境变量
        public static final String KEY_INST_SHARED_VAR_PREFIX = "iiot:ruleengine:inst"; // 实例变量


        public static final String RULE_ENGINE_LOCK = "";

        public static final String KEY_SINGLE_NODE_SERVICE = "iiot:ruleengine:single_node_service:%s:%s";
        public static final String KEY_HISTORY_DATA_COMPATIBLE_LOCK = "iiot:ruleengine:history_data_compatible";

        public static final String FLOW_ENV_VAR = "iiot:ruleengine:env:%";
        /**
         * 客户端请求回调处理消息的队列
         */
        public static final String WS_TYPE_PROCESS_ASYNC_CHANNEL = "iiot:queue:data:ws_type_process";
        public static final String WS_PATH_CALLBACK_DATA_CHANNEL = "iiot:queue:data:ws_path_callback";

        public static final String LOCK_TASK_MSG_INJECT_KEY = "iiot:ruleengine:msg_inject_lock:%s";
        public static final String SYSTEM_CONFIGURATION_MAP = "iiot:system_configuration:map";
        public static final String WS_SUBSCRIBE_DATA_CHANNEL = "iiot:queue:data:ws_subscribe_ruleengine";

    }

    /**
     * Non-final RecordSet handles that are null until assigned; every class reading Rs sees the
     * same instances.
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
