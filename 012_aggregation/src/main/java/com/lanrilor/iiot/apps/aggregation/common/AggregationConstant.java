/*
 * Holds the shared names the aggregation code works with: model and table names, record field
 * names, Redis keys and channels, and the keys of an aggregation context map. Most are final
 * literals, but CURRENT_APP_NAME, RULE_ENGINE_APP_NAME, CURRENT_SERVICE_NAME and
 * CURRENT_REPLICA_NAME are mutable statics, so every reader in the process sees whatever value was
 * last assigned.
 */
package com.lanrilor.iiot.apps.aggregation.common;

public class AggregationConstant {
    public static final String IIOT_THING_TAGVALUE = "iiot_thing_entity_tagvalue";
    public static final String MODEL_ID = "model_id"; // 关联的模型id
    public static final String IIOT_THING_MODEL = "iiot_thing_model";
    public static final String IIOT_AGGREGATION_RULE = "iiot_aggregation_rule";
    /**
     * Not final. DataUtil2 and AggDataUtil build every prefixed id from it, and the model lookups
     * pass it as the App argument. Reassigning it at runtime therefore changes which metadata ids
     * all later lookups resolve.
     */
    public static String CURRENT_APP_NAME = "iiot_thing";
    public static final String NAME = "name";
    public static final String MODEL_NAME = "model_name"; // 关联的模型名称
    public static final String TS = "ts";
    public static final String CLOUD_TS = "cloud_ts";
    public static final String ENTITY_ID = "entity_id";
    public static final String ENTITY_NAME = "entity_name";
    public static final String CUSTOM_PROPERTY_ID = "custom_property_id";
    public static final String MEASUREMENT_STRING = "device_tag_value_string";
    public static final String MEASUREMENT_BOOLEAN = "device_tag_value_boolean";
    public static final String MEASUREMENT_INT = "device_tag_value_int";
    public static final String MEASUREMENT_DOUBLE = "device_tag_value_double";
    public static final String FIRST_ORIGINAL_MESSAGE_TIME = "first_original_message_time";
    public static final String KEEP_ORIGINAL_MESSAGE = "keep_original_message";
    public static final String KEEP_ORIGINAL_MESSAGE_TIME = "keep_original_message_time";
    public static String RULE_ENGINE_APP_NAME = "iiot_ruleengine";
    public static final String IIOT_THING_ENTITY = "iiot_thing_entity";
    /**
     * Like CURRENT_REPLICA_NAME below, it has no initial value and stays null until assigned.
     * KeyLogUtils reads both fields on each call as its service and replica labels.
     */
    public static String CURRENT_SERVICE_NAME; // 当前服务服务名称
    /**
     * 当前副本名
     */
    public static String CURRENT_REPLICA_NAME;

    public static class RedisKey {
        public static final String TAG_VALUE_KEY = "iiot:data:tag_value";
        public static final String AGG_MODEL_ASYNC_CHANNEL = "iiot:queue:data:agg_rule";
        public static final String ENTITY_INFO_KEY = "iiot:data:entity_info";
        public static final String ENTITY_INFO_ASYNC_CHANNEL = "iiot:queue:data:entity_info";
        public static final String ENTITY_STATUS_KEY = "iiot:data:entity_status";
        /**
         * Contains a %s placeholder, so it has to be filled in with String.format before it can be
         * used as a key.
         */
        public static final String EDGE_CONFIG_SEND_RESULT = "iiot:data:edgeConfig:result:%s"; // 下发结果
        public static final String EDGE_CONFIG_GATEWAY_CACHE="iiot:data:edgeConfig:offline";//保存离线时，所有离线设备配置
        public static final String EDGE_CONFIG_GATEWAY_CACHE_LAST="iiot:data:edgeConfig:offline:last";//保存离线时，最后一次离线设备配置
    }

    /**
     * Key names for entries in an aggregation context map: the entity ids, the start and end of
     * the aggregation window, the next duration, the target model name and the rule id.
     */
    public static class AggContextKey {
        public static final String ENTITY_IDS = "entityIds";
        public static final String AGG_START_TIME = "aggStartTime";
        public static final String AGG_END_TIME = "aggEndTime";
        public static final String AGG_NEXT_DURATION = "aggNextDuration";
        public static final String STORE_MODEL_NAME = "storeModelName";
        public static final String RULE_ID = "ruleId";

    }

}
