package com.lanrilor.iiot.apps.systemstore.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import oracle.jdbc.OracleType;

/**
 * 常量类
 */
public class SystemStoreConstant {
    public static String CURRENT_APP_NAME;
    public static String DEPLOYMENT;
    public static String CURRENT_SERVICE_NAME;
    public static String CURRENT_REPLICA_NAME;

    /*正则*/
    public static final Pattern PATTERN_DATABASE_TABLE = Pattern.compile("(FROM|JOIN)\\s+(\\w+\\.)?(\\w+)", Pattern.CASE_INSENSITIVE);

    //jdbcURl正则表达式
    private static final String HOST_REGEX = "(?<host>((((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,63})|((?!-)[A-Za-z0-9-]{1,63}(?<!-)))|((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?))";
    /**
     * Any database type; the port is followed by "/database" or, for Oracle, ":sid".
     */
    public static final Pattern COMMON_JDBC_URL_PATTERN = Pattern.compile("^jdbc:(?<dbType>[\\w-]+):.*((//)|@)" + HOST_REGEX + ":(?<port>\\d+)[/:](?<database>[\\w-]+)");
    public static final Pattern MYSQL_JDBC_URL_PATTERN = Pattern.compile("^jdbc:mysql:.*((//)|@)" + HOST_REGEX + ":(?<port>\\d+)/(?<database>[\\w-]+)");
    /**
     * OceanBase (MySQL mode) is reached with the MySQL driver.
     */
    public static final Pattern OCEANBASE_JDBC_URL_PATTERN = Pattern.compile("^jdbc:(mysql|oceanbase):.*((//)|@)" + HOST_REGEX + ":(?<port>\\d+)/(?<database>[\\w-]+)");
    /**
     * currentSchema may stand anywhere among the parameters; without it the schema group is null.
     */
    public static final Pattern POSTGRESQL_JDBC_URL_PATTERN = Pattern.compile("^jdbc:postgresql:.*((//)|@)" + HOST_REGEX + ":(?<port>\\d+)/(?<database>[\\w-]+)(\\?(.*&)?currentSchema=(?<schema>[\\w-]+))?");
    public static final Pattern GAUSSDB_JDBC_URL_PATTERN = Pattern.compile("^jdbc:gaussdb:.*((//)|@)" + HOST_REGEX + ":(?<port>\\d+)/(?<database>[\\w-]+)(\\?(.*&)?currentSchema=(?<schema>[\\w-]+))?");
    public static final Pattern ORCALE_JDBC_URL_PATTERN = Pattern.compile("^jdbc:oracle:thin:@(//)?" + HOST_REGEX + ":(?<port>\\d+)[:/](?<sid>[\\w-]+)");

    /**
     * Oracle column types read as bytes, before the other columns of a row.
     */
    public static final Set<OracleType> RAW_TYPE_SET = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            OracleType.RAW, OracleType.LONG_RAW)));
    /**
     * Oracle column types read as text.
     */
    public static final Set<OracleType> TIMESTAMP_TYPE_SET = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            OracleType.TIMESTAMP, OracleType.TIMESTAMP_WITH_TIME_ZONE, OracleType.TIMESTAMP_WITH_LOCAL_TIME_ZONE)));
}
