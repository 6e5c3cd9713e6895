/*
 * Holds shared static settings: names filled in by Startup at start, column keys, JDBC URL and SQL
 * table patterns, and a connect timeout.
 */
package com.lanrilor.iiot.apps.oceanbasestore.common;

import java.util.regex.Pattern;

public class OceanBaseStoreConstant {

    /**
     * These four stay null until Startup.startUp assigns them.
     */
    public static String CURRENT_APP_NAME;
    public static String DEPLOYMENT;
    public static String CURRENT_SERVICE_NAME;
    public static String CURRENT_REPLICA_NAME;

    public static final String ENTITY_ID = "entity_id";
    public static final String CUSTOM_PROPERTY_ID = "custom_property_id";
    public static final String CURRENT_VALUE = "current_value";
    public static final String VALUE = "value";

    public static final Pattern PATTERN_MYSQL_URL = Pattern.compile("jdbc:mysql://(?<ip>[^:/]+):(?<port>\\d+)/(?<database>[^?]+)");
    /**
     * The table name is group 3; group 2 is an optional schema prefix.
     */
    public static final Pattern PATTERN_DATABASE_TABLE = Pattern.compile("(FROM|JOIN)\\s+(\\w+\\.)?(\\w+)", Pattern.CASE_INSENSITIVE);

    /**
     * 数据库连接超时时间（毫秒）
     */
    public static final int CONNECT_TIMEOUT_MS = 5000;
}
