/*
 * Shared names for the edge node app: model and field names, a tag measurement name, and Redis
 * keys and channels. CURRENT_APP_NAME and DEPLOYMENT are mutable statics that stay null until
 * Startup.startUp assigns them, so code that reads them must run after startup.
 */
package com.lanrilor.iiot.apps.node.common;

public class EdgeNodeConstant {

    /**
     * Set by Startup from AppUtil.getAppName, and null before that.
     */
    public static String CURRENT_APP_NAME;

    public static final String IIOT_THING_TAGVALUE = "iiot_thing_entity_tagvalue";
    public static final String IIOT_THING_MODEL="iiot_thing_model";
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

    public static final String REDIS_ID="redis";

    //现在部署的是单机还是集群
    public static String DEPLOYMENT;

    /**
     * Redis names; those with %s are templates to fill with String.format before use.
     */
    public static class RedisKey {
        public static final String TAG_VALUE_KEY="iiot:data:tag_value";
        /**
         * Takes two %s arguments, filled in order.
         */
        public static final String NODE_IP_KEY ="iiot:index:%s_%s";
        /**
         * Used as a Redis hash, with the client id as the field and a JSON OrderMessage as the
         * value.
         */
        public static final String ORDER_EDGE_LOG ="iiot:order:edgelog";
        /**
         * Takes one %s argument.
         */
        public static final String ENTITY_SCHEDULE_CHANNEL = "iiot:queue:data:%s";
        /**
         * Startup subscribes to this channel, and ThingEntityNodeExt.update publishes
         * "update|<id>" messages to it.
         */
        public static final String ENTITY_LOG_CHANNEL = "iiot:queue:edge:log";

    }

}
