package com.lanrilor.iiot.apps.mysqlstore.common;

public class MysqlStoreConstant {
    public static String CURRENT_APP_NAME;
    public static String DEPLOYMENT;
    public static String CURRENT_SERVICE_NAME;
    public static String CURRENT_REPLICA_NAME;

    public static final String ENTITY_ID = "entity_id";

    public static final String CUSTOM_PROPERTY_ID = "custom_property_id";

    public static final String CURRENT_VALUE = "current_value";

    public static final String VALUE = "value";
}
