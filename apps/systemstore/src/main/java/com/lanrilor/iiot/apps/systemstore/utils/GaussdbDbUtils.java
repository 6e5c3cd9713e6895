/*
 * Pulls the host, port, database and schema out of a GaussDB JDBC URL using the named groups of
 * one shared pattern.
 */
package com.lanrilor.iiot.apps.systemstore.utils;

import com.lanrilor.iiot.apps.systemstore.common.SystemStoreConstant;

import java.util.regex.Matcher;

public class GaussdbDbUtils {

    /**
     * Each getter builds a fresh matcher and takes its group from the first match that find()
     * locates anywhere in the string. It returns null when there is no match, and the port stays a
     * string.
     */
    public static String getHostFromJDBCUrl(String url) {
        Matcher matcher = SystemStoreConstant.GAUSSDB_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("host");
        }
        return null;
    }

    public static String getPortFromJDBCUrl(String url) {
        Matcher matcher = SystemStoreConstant.GAUSSDB_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("port");
        }
        return null;
    }

    public static String getDbNameFromJDBCUrl(String url) {
        Matcher matcher = SystemStoreConstant.GAUSSDB_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("database");
        }
        return null;
    }

    public static String getSchemaNameFromJDBCUrl(String url) {
        Matcher matcher = SystemStoreConstant.GAUSSDB_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("schema");
        }
        return null;
    }

}
