/*
 * Holds shared names and keys for the rule engine. Most are fixed strings, but the current app,
 * service, replica and deployment are mutable static fields that stay null until assigned.
 */
package com.lanrilor.iiot.apps.ruleengine.common;

public class RuleEngineConstant {


    public static String CURRENT_APP_NAME;

    /**
     * Not final. AggDataUtil builds aggregation ids and sets model app names from its current
     * value.
     */
    public static String THING_APP_NAME = "iiot_thing";

    public static final String IIOT_PROGRAM_USER_PROGRAM = "iiot_program_user_program";

    public static final String CUSTOM_PROPERTY_ID = "custom_property_id";

    /**
     * The same prefix AggDataUtil writes as a literal in getRuleEngineId and
     * getAggModelIdByRuleEngineId.
     */
    public static final String PRE_AGGREGATION = "aggregation_";

    /**
     * KeyLogUtils reads this field and CURRENT_REPLICA_NAME as log labels.
     */
    public static String CURRENT_SERVICE_NAME;

    public static String CURRENT_REPLICA_NAME;

    public static String DEPLOYMENT;

    public static final String ENTITY_ID = "entity_id";

    public static final String CURRENT_VALUE = "current_value";
    public static final String VALUE = "value";


    public static class RedisKey {
        public static final String DATA_CHANNEL = "iiot:queue:data:ruleengine";
        public static final String RULE_CONTEXT = "iiot:data:rulecontext";
    }

    public static class AggContextKey {
        public static final String ENTITY_IDS = "entityIds";
        public static final String AGG_START_TIME = "aggStartTime";
        public static final String AGG_END_TIME = "aggEndTime";
        public static final String AGG_NEXT_DURATION = "aggNextDuration";
    }

}
