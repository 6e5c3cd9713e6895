/*
 * Holds shared string constants: table and model names, column keys, and measurement and label
 * names used by the edge node, plus Redis key templates in the nested RedisKey class.
 * CURRENT_APP_NAME and DEPLOYMENT are not final and have no initializer, so they read as null
 * until some code assigns them.
 */
package com.lanrilor.iiot.apps.node.common;

public class EdgeNodeConstant {
    public static final String IIOT_THING_TAGVALUE = "iiot_thing_entity_tagvalue";
    public static final String IIOT_THING_MODEL = "iiot_thing_model";
    public static final String IIOT_THING_ENTITY = "iiot_thing_entity";
    public static final String IIOT_CATEGORY = "iiot_category";
    public static final String ENTITY_ID = "entity_id";
    public static final String ENTITY_NAME = "entity_name";
    public static final String CUSTOM_PROPERTY_ID = "custom_property_id";
    public static final String PROPERTY_ID = "property_id";
    public static final String NAME = "name";
    public static final String TS = "ts";
    public static final String CLOUD_TS = "cloud_ts";
    public static final String QS = "qs";
    public static final String BASIC_TS = "basic_ts";
    public static final String OLD_VALUE = "old_value";
    public static final String VALUE = "value";
    public static final String MEASUREMENT = "device_tag_value";
    public static final String OFFLINE_MONITOR = "offline_monitor";
    public static final String LABELS = "labels";
    public static final String SESSION_ALARM_CLIENT_ID = "iiot_alarm";
    public static final String REDIS_ID = "redis";
    //当前app名称
    public static String CURRENT_APP_NAME;

    public static String DEPLOYMENT;

    public static class RedisKey {
        public static final String TAG_VALUE_KEY = "iiot:data:tag_value";//点位值
        /**
         * The two %s placeholders are filled in order by String.format, giving one index key for
         * each pair of values.
         */
        public static final String NODE_IP_KEY = "iiot:index:%s_%s";
        public static final String ORDER_EDGE_LOG = "iiot:order:edgelog";//边缘日志
        /**
         * The single %s takes one value, giving one queue channel key per value.
         */
        public static final String ENTITY_SCHEDULE_CHANNEL = "iiot:queue:data:%s";// 实体频道

    }

}
