/*
 * Holds the shared names and settings of the rule engine: table names, TDengine super-table names
 * with their column schemas, Redis keys and key templates, message payload keys, and config keys
 * paired with default values. Besides the final constants it has mutable static fields (app,
 * service and replica names, and RecordSet handles in Rs) with no initializer. Those read as null
 * until some code assigns them, and every reader shares the one value per field. The nested
 * classes group Redis keys, aggregation context keys and the RecordSet references.
 */
package com.lanrilor.iiot.apps.ruleengine.common;

import com.google.gson.Gson;
import com.lanrilor.snest.engine.data.RecordSet;

import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * iiot_ruleengine常量定义
 */
public class RuleEngineConstant {
    //当前应用的名称
    public static String CURRENT_APP_NAME;
    /**
     * Unlike the final constants around it, THING_APP_NAME is a plain static field, so it can be
     * reassigned at runtime and every reader sees the change.
     */
    public static String THING_APP_NAME = "iiot_thing";
    //用户自定义函数
    public static final String IIOT_PROGRAM_USER_PROGRAM = "iiot_program_user_program";
    public static final String CUSTOM_PROPERTY_ID = "custom_property_id";
    //聚合表名前缀
    public static final String PRE_AGGREGATION = "aggregation_";
    //时间窗口表
    public static final String IIOT_TIME_WINDOW = "iiot_time_window";
    //时间窗口调度任务表
    public static final String IIOT_TIME_WINDOW_TASK_INFO = "iiot_time_window_task_info";
    //时间窗口任务调度器表
    public static final String IIOT_TIME_WINDOW_TASK_SCHEDULER = "iiot_time_window_task_scheduler";
    //Redis操作工具
    public static final String IIOT_REDIS_UTILS = "redis_utils";
    //iiot_ruleengine模块的主表
    public static final String IIOT_RULE_ENGINE = "iiot_ruleengine";
    //iiot_ruleengine模块的定时任务执行器表
    public static final String IIOT_RULE_ENGINE_EXECUTOR = "iiot_ruleengine_executor";
    //iiot_ruleengine模块的数据版本表
    public static final String IIOT_RULE_ENGINE_VERSION = "iiot_ruleengine_version";
    //iiot_ruleengine模块的节点表
    public static final String IIOT_RULE_ENGINE_NODE = "iiot_ruleengine_node";
    //iiot_ruleengine模块的节点版本表
    public static final String IIOT_RULE_ENGINE_NODE_VERSION = "iiot_ruleengine_node_version";
    //iiot_ruleengine模块的节点类型分类表
    public static final String IIOT_RULE_ENGINE_NODE_CATEGORY = "iiot_ruleengine_node_category";
    //iiot_ruleengine模块的节点类型表
    public static final String IIOT_RULE_ENGINE_NODE_TYPE = "iiot_ruleengine_node_type";
    //iiot_ruleengine模块的执行实例表
    public static final String IIOT_RULE_ENGINE_EXECUTE_INSTANCE = "iiot_ruleengine_execute_instance";
    //iiot_ruleengine模块的节点的执行日志表
    public static final String IIOT_RULE_ENGINE_EXECUTE_LOG = "iiot_ruleengine_execute_log";
    //iiot_ruleengine模块的Function自定义脚本的日志表
    public static final String IIOT_RULE_ENGINE_FUNCTION_NODE_LOG = "iiot_ruleengine_function_node_log";
    //iiot_scheduler模块的定时任务调度表
    public static final String IIOT_TASK_SCHEDULER = "iiot_task_scheduler";
    //iiot_thing模块的标签值表
    public static final String IIOT_THING_TAGVALUE = "iiot_thing_entity_tagvalue";
    //iiot_program模块的用户自定义方法表
    public static final String IIOT_PROGRAM_TAG_VALUE_FUNC = "iiot_program_tag_value_func";
    //iiot_base模块的组织机构表
    public static final String IIOT_BASE_GROUP = "iiot_base_group";
    //iiot_base模块的系统配置表
    public static final String IIOT_SYSTEM_CONFIGURATION = "iiot_system_configuration";
    //iiot_ruleengine模块的TDEngine的db
    public static final String DB_RULE_ENGINE = "iiot_ruleengine";
    //iiot_ruleengine模块的TDEngine的RuleEngine(执行实例)超级表
    public static final String TABLE_RULE_ENGINE_EXE_INST = "iiot_ruleengine_execute_instance";
    /**
     * The schema text starts with a space and holds only the column list and the TAGS clause, so
     * it reads correctly when appended right after a table name. For example,
     * TABLE_RULE_ENGINE_EXE_INST + this gives "iiot_ruleengine_execute_instance (time TIMESTAMP,
     * ...) TAGS (rule_engine_id BINARY(64))". TDengine needs a super table's first column to be a
     * TIMESTAMP, which is why time leads. rule_engine_id is a tag, not a column.
     */
    public static final String TABLE_RULE_ENGINE_EXE_INST_SCHEMA = " (time TIMESTAMP, id BINARY(64), rule_engine_current_version_id BINARY(64), rule_engine_name BINARY(128)," +
            "rule_engine_node_id BINARY(128), rule_engine_node_name BINARY(500), execute_status BINARY(16), execute_input BINARY(20480), execute_start_time TIMESTAMP, execute_end_time TIMESTAMP, execute_spend_millis BIGINT, execute_output BINARY(20480)) " +
            "TAGS (rule_engine_id BINARY(64))";
    //iiot_ruleengine模块的TDEngine的RuleEngineExecuteLog(执行日志)超级表
    public static final String TABLE_RULE_ENGINE_EXE_LOG = "iiot_ruleengine_execute_log";
    /**
     * The content, error_message, message_in and message_out columns are each BINARY(10240), the
     * same number as MAX_EXECUTE_LOG_CONTEXT_LENGTH. Unlike the execute-instance table, this one
     * carries three tags (rule_engine_id, rule_engine_node_id, sequence_number).
     */
    public static final String TABLE_RULE_ENGINE_EXE_LOG_SCHEMA = " (time TIMESTAMP, execute_instance_id BINARY(64), rule_engine_current_version_id BINARY(64), rule_engine_name BINARY(128), " +
            "rule_engine_node_name BINARY(128), execute_status BINARY(16), execute_start_time TIMESTAMP, execute_end_time TIMESTAMP, execute_spend_millis BIGINT, content BINARY(10240), " +
            "error_message BINARY(10240), message_in BINARY(10240), message_out BINARY(10240)) TAGS (rule_engine_id BINARY(64), rule_engine_node_id BINARY(64), sequence_number INT)";
    //iiot_ruleengine模块的TDEngine的RuleEngineFunctionNodeLog(Function自定义脚本日志)超级表
    public static final String TABLE_RULE_ENGINE_FUNC_NODE_LOG = "iiot_ruleengine_function_node_log";
    /**
     * Uses the same three tags as the execute log. exception_stack_trace is BINARY(20480), twice
     * the width of content.
     */
    public static final String TABLE_RULE_ENGINE_FUNC_NODE_LOG_SCHEMA = " (time TIMESTAMP, execute_instance_id BINARY(64), rule_engine_current_version_id BINARY(64), rule_engine_name BINARY(128), " +
            "rule_engine_node_name BINARY(128), level BINARY(16), content BINARY(10240), exception_stack_trace BINARY(20480)) TAGS (rule_engine_id BINARY(64), rule_engine_node_id BINARY(64), " +
            "sequence_number INT)";
    //TIMESTAMP类型的number转string的格式化模式
    public static final DateTimeFormatter TIMESTAMP_DTF = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
    //执行日志的程序设定的最大长度
    public static final int MAX_EXECUTE_LOG_CONTEXT_LENGTH = 10240;
    /**
     * These three fields have no initializer and are not final, so they read as null until code
     * assigns them.
     */
    public static String CURRENT_SERVICE_NAME;
    public static String CURRENT_REPLICA_NAME;
    public static String DEPLOYMENT;

    public static final String ENTITY_ID = "entity_id";
    public static final String CURRENT_VALUE = "current_value";
    public static final String VALUE = "value";
    /**
     * Arrays.asList returns a fixed-size list backed by an array, so add or remove on
     * SYSTEM_PROPERTIES throws UnsupportedOperationException, while set on an element still
     * succeeds and changes it for every reader.
     */
    public static final List<String> SYSTEM_PROPERTIES = Arrays.asList("sie_online", "sie_workStatus", "sie_location");
    /**
     * One Gson instance is shared across the engine. Gson objects are thread-safe, so concurrent
     * callers can reuse this one.
     */
    public static final Gson GSON = new Gson();

    // 执行预处理向payload注入的__instance key
    public static final String KEY_EXECUTE_INSTANCE = "__instance";

    // 获取锁以确保rule_engine_node_version历史数据被迁移的过期时间
    public static final int LOCK_HISTORY_DATA_COMPATIBLE_TTL = 1000 * 60 * 3;

    /**
     * Some keys here are String.format templates rather than literal keys.
     * LOCK_TASK_MSG_INJECT_KEY takes one argument, and SPLIT_REMAINDER_KEY and SPLIT_COUNTER_KEY
     * take two. For example, String.format(SPLIT_COUNTER_KEY, "r1", "n2") yields
     * "iiot:ruleengine:r1:node:n2:counter".
     */
    public static class RedisKey {
        //规则链引擎的redis队列名称
        public static final String DATA_CHANNEL = "iiot:queue:data:ruleengine";
        //规则链引擎中的上下文
        public static final String RULE_CONTEXT = "iiot:data:rulecontext";
        //用于规则链引擎中的acache的key对应的value使用string类型的前缀
        public static final String KEY_FLOW_SHARED_VAR_PREFIX = "iiot:ruleengine:flow";
        /**
         * Together with KEY_FLOW_SHARED_VAR_PREFIX, these give four separate prefixes (flow,
         * global, env, inst) under the same "iiot:ruleengine" root. Because the prefixes differ,
         * variables with the same name in different scopes map to different Redis keys.
         */
        public static final String KEY_GLOBAL_SHARED_VAR_PREFIX = "iiot:ruleengine:global";
        public static final String KEY_ENV_SHARED_VAR_PREFIX = "iiot:ruleengine:env";
        public static final String KEY_INST_SHARED_VAR_PREFIX = "iiot:ruleengine:inst";
        //对规则链引擎的数据加锁
        public static final String RULE_ENGINE_LOCK = "";
        //获取锁以确保rule_engine_node_version历史数据被迁移
        public static final String KEY_HISTORY_DATA_COMPATIBLE_LOCK = "iiot:ruleengine:history_data_compatible";
        //redis的ws消息的路由,接收ws发送队列消息,执行类型判断对应的处理器的队列名称
        public static final String WS_TYPE_PROCESS_ASYNC_CHANNEL = "iiot:queue:data:ws_type_process";
        //接收ws发送队列消息,执行ResponsePath的队列名称
        public static final String WS_PATH_CALLBACK_DATA_CHANNEL = "iiot:queue:data:ws_path_callback";
        //定时任务锁的前缀
        public static final String LOCK_TASK_MSG_INJECT_KEY = "iiot:ruleengine:msg_inject_lock:%s";
        //系统配置的map对象
        public static final String SYSTEM_CONFIGURATION_MAP = "iiot:system_configuration:map";
        //ws消息的发布订阅
        public static final String WS_SUBSCRIBE_DATA_CHANNEL = "iiot:queue:data:ws_subscribe_ruleengine";
        //split-aggregate余数节点的前缀
        public static final String SPLIT_REMAINDER_KEY = "iiot:ruleengine:%s:node:%s:remainder";
        //split-aggregate总数计数节点的前缀
        public static final String SPLIT_COUNTER_KEY = "iiot:ruleengine:%s:node:%s:counter";
    }

    /**
     * String key names for the entity ids, start time, end time and next duration of an
     * aggregation.
     */
    public static class AggContextKey {
        public static final String ENTITY_IDS = "entityIds";
        public static final String AGG_START_TIME = "aggStartTime";
        public static final String AGG_END_TIME = "aggEndTime";
        public static final String AGG_NEXT_DURATION = "aggNextDuration";
    }

    /**
     * Every field is a static, non-final RecordSet with no initializer, so each is null until
     * assigned. After that, all users in the process share that single handle.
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
    // 执行实例消息批量保存时刻相关配置
    public static final String KEY_EXECUTE_INSTANCE_MAX_BATCH_SIZE = "ruleengine.execute_instance.max_batch_size";
    /**
     * Each KEY_ constant names a config entry, and the matching _DV constant is its default. The
     * execute-instance, execute-log and function-log groups share the same defaults: batch size
     * 10000, interval 2000 and 1 thread.
     */
    public static final int EXECUTE_INSTANCE_MAX_BATCH_SIZE_DV = 10000; // 单次最大批次量
    public static final String KEY_EXECUTE_INSTANCE_INTERVAL = "ruleengine.execute_instance.interval";
    public static final int EXECUTE_INSTANCE_INTERVAL_DV = 2000; // 执行间隔
    public static final String KEY_EXECUTE_INSTANCE_THREAD_NUM = "ruleengine.execute_instance.thread_num";
    public static final int EXECUTE_INSTANCE_THREAD_NUM_DV = 1; // 线程数量
    // 执行日志消息批量保存时刻相关配置
    public static final String KEY_EXECUTE_LOG_MAX_BATCH_SIZE = "ruleengine.execute_log.max_batch_size";
    /**
     * Execute-log defaults, with the same values as the execute-instance group above.
     */
    public static final int EXECUTE_LOG_MAX_BATCH_SIZE_DV = 10000; // 单次最大 批次量
    public static final String KEY_EXECUTE_LOG_INTERVAL = "ruleengine.execute_log.interval";
    public static final int EXECUTE_LOG_INTERVAL_DV = 2000; // 执行间隔
    public static final String KEY_EXECUTE_LOG_THREAD_NUM = "ruleengine.execute_log.thread_num";
    public static final int EXECUTE_LOG_THREAD_NUM_DV = 1; // 线程数量
    // FuncNodeLog批量保存时刻相关配置
    public static final String KEY_FUNCTION_LOG_MAX_BATCH_SIZE = "ruleengine.function_log.max_batch_size";
    /**
     * Function-node-log defaults, again 10000, 2000 and 1.
     */
    public static final int FUNCTION_LOG_MAX_BATCH_SIZE_DV = 10000; // 单次最大批次量
    public static final String KEY_FUNCTION_LOG_INTERVAL = "ruleengine.function_log.interval";
    public static final int FUNCTION_LOG_INTERVAL_DV = 2000; // 执行间隔
    public static final String KEY_FUNCTION_LOG_THREAD_NUM = "ruleengine.function_log.thread_num";
    public static final int FUNCTION_LOG_THREAD_NUM_DV = 1; // 线程数量
    // cron节点使用到的定时任务执行器 线程池大小
    public static final String KEY_MSG_INJECT_CRON_EXECUTOR_SIZE = "ruleengine.inject_node.cron_executor_size";
    /**
     * Default pool size of 80 for the cron executor, used when KEY_MSG_INJECT_CRON_EXECUTOR_SIZE
     * gives no value.
     */
    public static final int MSG_INJECT_CRON_EXECUTOR_SIZE_DV = 80;
    // 默认变量名key
    public static final String MSG_PAYLOAD = "payload";
    public static final String MSG_TOPIC = "topic";
    /**
     * MSG_PREFIX_PAYLOAD is MSG_PAYLOAD followed by a dot, so "payload.a.b" starts with it but
     * "payloadX" does not. PATTERN_MSG_PAYLOAD below accepts "payload" alone or followed by
     * dot-separated segments of ASCII letters, digits, underscores or CJK characters. So
     * "payload.a.b1" matches, while "payload.a-b" and "msg.a" do not.
     */
    public static final String MSG_PREFIX_PAYLOAD = "payload.";
    // 分片缓存消息体key
    public static final String MSG_PARTS = "parts";

    // 实例变量 过期时间 单位:s
    public static final long INST_VAR_EXPIRE_SECONDS = 3600;

    // 使用msg.xx注入改变量属性时 xx必须是汉字与数字字母下划线或'.'组成
    public static final Pattern PATTERN_MSG_PAYLOAD = Pattern.compile("^payload(\\.[\\u4e00-\\u9fa5\\w]*)*$");

}
