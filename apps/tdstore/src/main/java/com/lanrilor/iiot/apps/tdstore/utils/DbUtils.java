/*
 * Reads the host, port or database name out of a TDengine JDBC URL with one shared pattern from
 * TDStoreConstant, each method taking the named group from the first match and returning null when
 * the URL does not match.
 */
package com.lanrilor.iiot.apps.tdstore.utils;

import com.lanrilor.iiot.apps.tdstore.common.TDStoreConstant;

import java.util.regex.Matcher;

/**
 * @ClassName DbUtils
 * @Description 数据库工具类
 */
public class DbUtils {

    /**
     * @Description 从JDBC url获取host
     */
    public static String getHostFromJDBCUrl(String url){
        String host = null;
        // find() accepts the first match anywhere in the string, not only a match of the whole
        // URL.
        Matcher matcher = TDStoreConstant.TDENGINE_JDBC_URL_PATTERN.matcher(url);
        if(matcher.find()){
            host = matcher.group("host");
        }
        return host;
    }

    /**
     * @Description 从JDBC url获取port
     */
    public static String getPortFromJDBCUrl(String url){
        String host = null;
        Matcher matcher = TDStoreConstant.TDENGINE_JDBC_URL_PATTERN.matcher(url);
        if(matcher.find()){
            // The value is returned as text, not parsed to a number.
            host = matcher.group("port");
        }
        return host;
    }

    /**
     * @Description 从JDBC url获取dbName
     */
    public static String getDbNameFromJDBCUrl(String url){
        String dbName = null;
        Matcher matcher = TDStoreConstant.TDENGINE_JDBC_URL_PATTERN.matcher(url);
        if(matcher.find()){
            // group() can still yield null when that named group takes no part in the match.
            dbName = matcher.group("database");
        }
        return dbName;
    }


}
