/*
 * Holds the app's runtime identity, filled in by Startup.startUp, plus fixed measurement and field
 * names for stored device tag values; the four mutable statics stay null until startUp runs.
 */
package com.lanrilor.iiot.apps.tdstore.common;

public class TDStoreConstant {
    /**
     * 当前APP 名称
     */
    public static String CURRENT_APP_NAME;

    /**
     * 当前APP deploy
     */
    public static String DEPLOYMENT;

    /**
     * 当前服务名称, 单体部署为 server
     */
    public static String CURRENT_SERVICE_NAME;

    /**
     * 当前副本的名称(主机名), 单体部署也有值的
     */
    public static String CURRENT_REPLICA_NAME;

    /**
     * One measurement name for each stored value type: string, boolean, int and double.
     */
    public final static String MEASUREMENT_STRING = "device_tag_value_string";
    public final static String MEASUREMENT_BOOLEAN = "device_tag_value_boolean";
    public final static String MEASUREMENT_INT = "device_tag_value_int";
    public final static String MEASUREMENT_DOUBLE = "device_tag_value_double";

    /**
     * Field names; CLUSTER_NODE_ID is the field that CommonUtils.getClusterNodeIdByFilter looks
     * for.
     */
    public final static String CLUSTER_NODE_ID = "cluster_node_id";
    public final static String ENTITY_ID = "entity_id";
    public final static String CUSTOM_PROPERTY_ID = "custom_property_id";
    public final static String CURRENT_VALUE = "current_value";
    public final static String VALUE = "value";
}
