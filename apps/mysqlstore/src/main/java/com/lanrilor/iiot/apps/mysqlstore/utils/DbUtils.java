/*
 * Static helpers that pull the host, port or database name out of a JDBC url, using the shared
 * MYSQL_JDBC_URL_PATTERN. Each helper returns null when the pattern finds no match.
 */
package com.lanrilor.iiot.apps.mysqlstore.utils;

import com.lanrilor.iiot.apps.mysqlstore.common.MysqlStoreConstant;

import java.util.regex.Matcher;

public class DbUtils {

    /**
     * Because the match uses find, it can occur anywhere in the string. A null url throws when the
     * matcher is created.
     */
    public static String getHostFromJDBCUrl(String url) {
        Matcher matcher = MysqlStoreConstant.MYSQL_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("host");
        }
        return null;
    }

    public static String getPortFromJDBCUrl(String url) {
        Matcher matcher = MysqlStoreConstant.MYSQL_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("port");
        }
        return null;
    }

    public static String getDbNameFromJDBCUrl(String url) {
        Matcher matcher = MysqlStoreConstant.MYSQL_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("database");
        }
        return null;
    }

}
