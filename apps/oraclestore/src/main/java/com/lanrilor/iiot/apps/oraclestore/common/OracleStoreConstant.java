/*
 * Holds runtime names that the startup code fills in and never resets, plus fixed column names,
 * two regular expressions and a connection timeout in milliseconds.
 */
package com.lanrilor.iiot.apps.oraclestore.common;

import java.util.regex.Pattern;

public class OracleStoreConstant {
    public static String CURRENT_APP_NAME;
    public static String DEPLOYMENT;
    public static String CURRENT_SERVICE_NAME;
    public static String CURRENT_REPLICA_NAME;

    public static final String ENTITY_ID = "entity_id";

    public static final String CUSTOM_PROPERTY_ID = "custom_property_id";

    public static final String CURRENT_VALUE = "current_value";

    public static final String VALUE = "value";

    public static final Pattern PATTERN_ORACLE_URL = Pattern.compile("jdbc:oracle:thin:@(?<ip>[0-9.]+):(?<port>\\d+):(?<database>\\w+)");

    public static final Pattern PATTERN_SCHEMA_TABLE = Pattern.compile("(FROM|JOIN)\\s+(\\w+\\.)?(\\w+)", Pattern.CASE_INSENSITIVE);

    public static final int CONNECT_TIMEOUT_MS = 5000;
}
