/*
 * Extracts host, port, database name and query parameters from JDBC URLs of the form
 * host:port/database by matching one precompiled pattern. Each getter runs its own match and
 * returns null when the URL does not fit.
 */
package com.lanrilor.iiot.apps.dbmanagement.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonDbUtils {

    // Matches jdbc:<db>://<host>:<port>/<database>[?<params>]
    private static final Pattern COMMON_JDBC_URL_PATTERN;

    static {
        // The host is a dotted domain ending in a 2-63 letter label, a single label, or an IPv4
        // address with octets 0-255; the ^ and $ anchors make find act as a whole-string match.
        COMMON_JDBC_URL_PATTERN = Pattern.compile("^jdbc:(?<db>[\\w-]+):.*((//)|@)(?<host>((((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,63})|((?!-)[A-Za-z0-9-]{1,63}(?<!-)))|((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)):(?<port>\\d+)/(?<database>[\\w-]+)(?:\\?(?<params>.*))?$");
    }

    public static String getHostFromJDBCUrl(String url) {
        Matcher matcher = COMMON_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("host");
        } else {
            return null;
        }
    }

    public static String getPortFromJDBCUrl(String url) {
        Matcher matcher = COMMON_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("port");
        } else {
            return null;
        }
    }


    public static String getDbNameFromJDBCUrl(String url) {
        Matcher matcher = COMMON_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("database");
        } else {
            return null;
        }
    }

    public static String getParamsFromJDBCUrl(String url) {
        Matcher matcher = COMMON_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("params");
        } else {
            return null;
        }
    }
}
