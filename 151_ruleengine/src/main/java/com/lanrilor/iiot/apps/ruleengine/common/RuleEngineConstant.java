/*
 * Shared names and mutable static state for the rule engine. Final constants name entities,
 * context keys and Redis keys. CURRENT_APP_NAME, CURRENT_SERVICE_NAME, CURRENT_REPLICA_NAME and
 * DEPLOYMENT stay null until Startup.startUp assigns them. The record sets in Rs are filled the
 * first time it runs. KeyLogUtils reads the service and replica names as log labels, so it
 * attaches null labels if it runs before startup.
 */
package com.lanrilor.iiot.apps.ruleengine.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.util.Arrays;
import java.util.List;

public class RuleEngineConstant {

    /**
     * 当前app名称
     */
    public static String CURRENT_APP_NAME;

    /**
     * 物模型子app名称
     */
    public static String THING_APP_NAME = "iiot_thing";

    /**
     * 规则引擎用户实体
     */
    public static final String IIOT_PROGRAM_USER_PROGRAM = "iiot_program_user_program";

    /**
     * 规则引擎自定义属性id
     */
    public static final String CUSTOM_PROPERTY_ID = "custom_property_id";

    /**
     * 聚合计算标记
     */
    public static final String PRE_AGGREGATION = "aggregation_";

    public static final String IIOT_TIME_WINDOW = "iiot_time_window";

    public static final String IIOT_TIME_WINDOW_TASK_INFO = "iiot_time_window_task_info";

    public static final String IIOT_TIME_WINDOW_TASK_SCHEDULER = "iiot_time_window_task_scheduler";

    /**
     * 当前服务名称
     */
    public static String CURRENT_SERVICE_NAME;

    /**
     * 当前服务副本的名称
     */
    public static String CURRENT_REPLICA_NAME;

    /**
     * 引擎运行方式
     */
    public static String DEPLOYMENT;

    public static final String ENTITY_ID = "entity_id";

    public static final String CURRENT_VALUE = "current_value";

    public static final String VALUE = "value";

    /**
     * Fixed-size list from Arrays.asList: elements can be replaced but not added or removed.
     */
    public static final List<String> SYSTEM_PROPERTIES = Arrays.asList("sie_online","sie_workStatus","sie_location");

    public static class RedisKey {
        /**
         * Passed by Startup as the sole list argument when it starts the iiot_ruleengine_datasync
         * init task.
         */
        public static final String DATA_CHANNEL = "iiot:queue:data:ruleengine";

        public static final String RULE_CONTEXT = "iiot:data:rulecontext";

    }

    /**
     * Assigned together in Startup.startUp, only on the first call, while Startup.configRs is
     * still null.
     */
    public static class Rs {
        public static RecordSet RS_LOG;

        public static RecordSet RS_ENTITY_INFO;

        public static RecordSet RULE_ENGINE_CACHE_RS;

        public static RecordSet RULE_TIME_WINDOW_PROCESSOR_RS;

        public static RecordSet RULE_ENGINE_RS;

        public static RecordSet TAG_VALUE_RS;
    }

    public static class AggContextKey {
        public static final String ENTITY_IDS = "entityIds";
        public static final String AGG_START_TIME = "aggStartTime";
        public static final String AGG_END_TIME = "aggEndTime";
        public static final String AGG_NEXT_DURATION = "aggNextDuration";
    }
}
