/*
 * Extracts the host, port and database name from a MySQL JDBC URL through the named groups of one
 * shared pattern.
 */
package com.lanrilor.iiot.apps.systemstore.utils;

import com.lanrilor.iiot.apps.systemstore.common.SystemStoreConstant;

import java.util.regex.Matcher;

public class MysqlDbUtils {

    /**
     * Each getter runs its own matcher and returns its group from the first find() match, or null
     * if the URL does not match; ports are returned as strings.
     */
    public  static  String getHostFromJDBCUrl(String url){
        Matcher matcher = SystemStoreConstant.MYSQL_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("host");
        }
        return null;
    }

    public static String getPortFromJDBCUrl(String url){
        Matcher matcher = SystemStoreConstant.MYSQL_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("port");
        }
        return null;
    }

    public static String getDbNameFromJDBCUrl(String url){
        Matcher matcher = SystemStoreConstant.MYSQL_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("database");
        }
        return null;
    }

}
