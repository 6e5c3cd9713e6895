/*
 * Holds shared names for the TDengine store: four mutable static strings filled in at startup,
 * plus fixed measurement, column and tag/field names and a timestamp formatter.
 */
package com.lanrilor.iiot.apps.tdstore.common;

import java.time.format.DateTimeFormatter;

public class TDStoreConstant {
    /**
     * Not final: Startup.startUp assigns these four at run time, so they stay null until that
     * method has run.
     */
    public static String CURRENT_APP_NAME;
    public static String DEPLOYMENT;
    public static String CURRENT_SERVICE_NAME;
    public static String CURRENT_REPLICA_NAME;


    public static final String MEASUREMENT_STRING = "device_tag_value_string";
    public static final String MEASUREMENT_BOOLEAN = "device_tag_value_boolean";
    public static final String MEASUREMENT_INT = "device_tag_value_int";
    public static final String MEASUREMENT_DOUBLE = "device_tag_value_double";
    public static final String CLUSTER_NODE_ID = "cluster_node_id";
    public static final String ENTITY_ID = "entity_id";
    public static final String CUSTOM_PROPERTY_ID = "custom_property_id";
    public static final String CURRENT_VALUE = "current_value";
    public static final String VALUE = "value";
    public static final String TD_TAG = "TAG";
    public static final String TD_FIELD = "FIELD";
    public static final String TD_CREATE_TIME = "create_time";

    /**
     * The pattern gives millisecond precision with a space between date and time;
     * DateTimeFormatter is immutable, so one shared instance can serve concurrent callers.
     */
    public static final DateTimeFormatter DATE_TIME_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
}
