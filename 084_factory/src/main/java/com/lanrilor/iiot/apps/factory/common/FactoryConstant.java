/*
 * Shared string constants: table and model names for things and factories, the field names of a
 * tag value record (value, previous value, timestamps, quality), the app name used as an id
 * prefix, and Redis keys in the nested RedisKey class.
 */
package com.lanrilor.iiot.apps.factory.common;

public class FactoryConstant {

    /**
     * Not final and has no initializer, so it stays null until some code assigns it.
     */
    public static String DEPLOYMENT;

    public static final String IIOT_THING_TAGVALUE = "iiot_thing_entity_tagvalue";
    public static final String IIOT_THING_ENTITY = "iiot_thing_entity";
    public static final String IIOT_THING_MODEL = "iiot_thing_model";
    /**
     * Not final; DataUtil2 puts this value and a dot before every id it builds, so reassigning it
     * changes the prefix of all ids built afterwards.
     */
    public static String CURRENT_APP_NAME = "iiot_thing";

    public static final String NAME = "name";
    public static final String BASIC_TS = "basic_ts";
    public static final String CUSTOM_PROPERTY_ID = "custom_property_id";
    public static final String IIOT_FACTORY_ENTITY = "iiot_factory_entity";
    public static final String IIOT_FACTORY_MODEL = "iiot_factory_model";
    public static final String OLD_VALUE = "old_value";
    public static final String VALUE = "value";
    public static final String TS = "ts";
    public static final String OLD_BASIC_TS = "old_basic_ts";
    public static final String CLOUD_TS = "cloud_ts";
    public static final String QS = "qs";
    public static class RedisKey {
        public static final String MODEL_ASYNC_CHANNEL =  "iiot:queue:data:model";
        public static final String TAG_VALUE_KEY = "iiot:data:tag_value";
        public static final String ENTITY_STATUS_KEY = "iiot:data:entity_status";
    }
}
