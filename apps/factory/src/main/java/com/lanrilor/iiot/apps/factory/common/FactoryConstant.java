/*
 * Holds shared string constants: field and model names used as record and property keys, Redis key
 * names, and a few static fields that other code can change at runtime.
 */
package com.lanrilor.iiot.apps.factory.common;

//@formatter:off
public class FactoryConstant {
    public final static String MODEL_ID = "model_id";
    public final static String ENTITY_ID = "entity_id";

    public final static String SIE_FIRST_REPORT_TIME = "sie_first_report_time";
    public final static String SIE_LAST_REPORT_TIME = "sie_last_report_time";
    /**
     * Not final and has no initializer, so it stays null until some code assigns it.
     */
    public static String DEPLOYMENT;
    public static final String IIOT_THING_TAGVALUE = "iiot_thing_entity_tagvalue";

    public static final String IIOT_THING_ENTITY = "iiot_thing_entity";

    public static final String IIOT_THING_MODEL = "iiot_thing_model";

    /**
     * Not final, so unlike most constants here its default can be replaced at runtime.
     */
    public static String CURRENT_APP_NAME = "iiot_thing";
    public static final String NAME = "name";
    public static final String BASIC_TS = "basic_ts";


    public static final String CUSTOM_PROPERTY_ID = "custom_property_id";

    public final static String IIOT_FACTORY_ENTITY = "iiot_factory_entity";

    public final static String IIOT_FACTORY_MODEL = "iiot_factory_model";

    public static final String OLD_VALUE = "old_value";
    public static final String VALUE = "value";
    public static final String TS = "ts";
    public static final String OLD_BASIC_TS = "old_basic_ts";
    public static final String CLOUD_TS = "cloud_ts";
    public static final String QS = "qs";

    public static final String FACTORY_MODEL = "factory_model";

    /**
     * Starts null and is not final, so readers see null until some code assigns it.
     */
    public static String CURRENT_REPLICA_NAME = null;

    public static class RedisKey {
        /**
         * Format pattern with one %s placeholder, e.g. String.format(IIOT_ENTITY_CONNECT_KEY,
         * "e1") gives "iiot:entity_connect:e1"; the other keys here contain no placeholder and are
         * used as they are.
         */
        public static final String IIOT_ENTITY_CONNECT_KEY = "iiot:entity_connect:%s";
        public static final String FACTORY_ASYNC_CHANNEL = "iiot:queue:data:factory";
        public static final String TAG_VALUE_KEY = "iiot:data:tag_value";
        public static final String ENTITY_STATUS_KEY = "iiot:data:entity_status";

    }
}
