package com.lanrilor.iiot.apps.postgresqlstore.common;

import java.util.regex.Pattern;

/**
 * 常量类
 */
public class PostgresqlStoreConstant {
    /**
     * These statics are mutable and not final, so each stays null until it is assigned.
     */
    public static String CURRENT_APP_NAME;
    public static String DEPLOYMENT;
    public static String CURRENT_SERVICE_NAME;
    public static String CURRENT_REPLICA_NAME;

    /**
     * jdbc:postgresql://host:port/database?...currentSchema=schema...; currentSchema may stand
     * anywhere among the parameters and the schema group is null without it.
     */
    public static final Pattern POSTGRESQL_JDBC_URL_PATTERN = Pattern.compile("^jdbc:postgresql:.*((//)|@)(?<host>((((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,63})|((?!-)[A-Za-z0-9-]{1,63}(?<!-)))|((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)):(?<port>\\d+)/(?<database>[\\w-]+)(\\?(.*&)?currentSchema=(?<schema>[\\w-]+))?");
}
