/*
 * Extracts the host, port, database or schema from a JDBC URL with the shared PostgreSQL pattern;
 * each method matches the URL afresh and returns one named group, or null when nothing matches.
 */
package com.lanrilor.iiot.apps.postgresqlstore.utils;

import com.lanrilor.iiot.apps.postgresqlstore.common.PostgresqlStoreConstant;

import java.util.regex.Matcher;

public class DbUtils {

    public static String getHostFromJDBCUrl(String url) {
        Matcher matcher = PostgresqlStoreConstant.POSTGRESQL_JDBC_URL_PATTERN.matcher(url);
        // find, not matches, is used, so the pattern may match a part of the URL rather than all
        // of it.
        if (matcher.find()) {
            return matcher.group("host");
        }
        return null;
    }

    public static String getPortFromJDBCUrl(String url) {
        Matcher matcher = PostgresqlStoreConstant.POSTGRESQL_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("port");
        }
        return null;
    }

    public static String getDbNameFromJDBCUrl(String url) {
        Matcher matcher = PostgresqlStoreConstant.POSTGRESQL_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("database");
        }
        return null;
    }

    public static String getSchemaNameFromJDBCUrl(String url) {
        Matcher matcher = PostgresqlStoreConstant.POSTGRESQL_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            // If the schema group did not take part in the match, group returns null here as well.
            return matcher.group("schema");
        }
        return null;
    }

}
