package com.lanrilor.iiot.apps.mysqlstore.common;

import java.util.regex.Pattern;

public class MysqlStoreConstant {
    /**
     * These four fields are non-final and stay null until some code assigns them.
     */
    public static String CURRENT_APP_NAME;
    public static String DEPLOYMENT;
    public static String CURRENT_SERVICE_NAME;
    public static String CURRENT_REPLICA_NAME;

    public static final String ENTITY_ID = "entity_id";

    public static final String CUSTOM_PROPERTY_ID = "custom_property_id";

    public static final String CURRENT_VALUE = "current_value";

    public static final String VALUE = "value";

    //jdbcURl正则表达式
    public static final Pattern MYSQL_JDBC_URL_PATTERN = Pattern.compile("^jdbc:mysql:.*((//)|@)(?<host>((((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,63})|((?!-)[A-Za-z0-9-]{1,63}(?<!-)))|((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)):(?<port>\\d+)/(?<database>[\\w-]+)");
}
