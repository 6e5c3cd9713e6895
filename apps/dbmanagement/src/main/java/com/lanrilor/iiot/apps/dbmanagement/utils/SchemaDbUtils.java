/*
 * Parses JDBC URLs that carry a currentSchema parameter, extracting host, port, database, schema
 * and the remaining parameters with one precompiled pattern. Each getter matches separately and
 * returns null when the URL does not fit.
 */
package com.lanrilor.iiot.apps.dbmanagement.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SchemaDbUtils {

    // Matches jdbc:<db>://<host>:<port>/<database>?currentSchema=<schema>[&<params>]
    private static final Pattern SCHEMA_JDBC_URL_PATTERN;

    static {
        SCHEMA_JDBC_URL_PATTERN = Pattern.compile("^jdbc:(?<db>[\\w-]+):.*((//)|@)(?<host>((((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,63})|((?!-)[A-Za-z0-9-]{1,63}(?<!-)))|((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)):(?<port>\\d+)/(?<database>[\\w-]+)\\?currentSchema=(?<schema>[\\w-]+)(?:&(?<params>.*))?$");
    }

    /**
     * A URL without currentSchema fails the whole match, so even the host comes back null here.
     */
    public static String getHostFromJDBCUrl(String url) {
        Matcher matcher = SCHEMA_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("host");
        } else {
            return null;
        }
    }

    public static String getPortFromJDBCUrl(String url) {
        Matcher matcher = SCHEMA_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("port");
        } else {
            return null;
        }
    }

    public static String getDbNameFromJDBCUrl(String url) {
        Matcher matcher = SCHEMA_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("database");
        } else {
            return null;
        }
    }

    public static String getSchemaNameFromJDBCUrl(String url) {
        Matcher matcher = SCHEMA_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("schema");
        } else {
            return null;
        }
    }

    public static String getParamsFromJDBCUrl(String url) {
        Matcher matcher = SCHEMA_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("params");
        } else {
            return null;
        }
    }

}
