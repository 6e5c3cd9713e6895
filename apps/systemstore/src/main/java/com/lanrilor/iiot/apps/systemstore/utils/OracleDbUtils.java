/*
 * Extracts the host, port and SID from an Oracle JDBC URL with the shared pattern constant
 * ORCALE_JDBC_URL_PATTERN.
 */
package com.lanrilor.iiot.apps.systemstore.utils;

import com.lanrilor.iiot.apps.systemstore.common.SystemStoreConstant;

import java.util.regex.Matcher;

public class OracleDbUtils {

    public static String getHostFromJDBCUrl(String url){
        Matcher matcher = SystemStoreConstant.ORCALE_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("host");
        }
        return null;
    }

    public static  String getPortFromJDBCUrl(String url){
        Matcher matcher = SystemStoreConstant.ORCALE_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("port");
        }
        return null;
    }

    /**
     * Like the host and port getters, this returns null when the pattern finds no match; otherwise
     * it returns the group named sid.
     */
    public static String getSidFromJDBCUrl(String url){
        Matcher matcher = SystemStoreConstant.ORCALE_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("sid");
        }
        return null;
    }

}
