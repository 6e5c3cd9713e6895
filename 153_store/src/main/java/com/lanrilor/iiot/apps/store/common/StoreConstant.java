package com.lanrilor.iiot.apps.store.common;

public class StoreConstant {

    public static String CURRENT_APP_NAME;

    public static String DEPLOYMENT;

    public static String CURRENT_SERVICE_NAME;

    public static String CURRENT_REPLICA_NAME;

    /**
     * influxdb measurement的定义
     */
    public static final String MEASUREMENT_STRING = "device_tag_value_string";

    /**
     * influxdb measurement的定义
     */
    public static final String MEASUREMENT_BOOLEAN = "device_tag_value_boolean";

    /**
     * influxdb measurement的定义
     */
    public static final String MEASUREMENT_INT = "device_tag_value_int";

    /**
     * influxdb measurement的定义
     */
    public static final String MEASUREMENT_DOUBLE = "device_tag_value_double";

    // tag
    public static final String ENTITY_ID = "entity_id";

    // tag
    public static final String CUSTOM_PROPERTY_ID = "custom_property_id";

    // field
    public static final String CURRENT_VALUE = "current_value";

    // field
    public static final String VALUE = "value";

}
