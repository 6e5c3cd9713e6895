/*
 * Pulls the host, port and database name out of an InfluxDB HTTP URL by running the shared pattern
 * in StoreConstant and reading its named groups; each method matches afresh and returns null when
 * nothing matches.
 */
package com.lanrilor.iiot.apps.store.utils;

import com.lanrilor.iiot.apps.store.common.StoreConstant;

import java.util.regex.Matcher;

public class DbUtils {
    public static String getHostFromInfluxdbHttpUrl(String httpUrl) {
        Matcher matcher = StoreConstant.INFLUXDB_HTTP_URL_PATTERN.matcher(httpUrl);
        // find() accepts a match anywhere in the string, so the whole URL need not fit the
        // pattern.
        if (matcher.find()) {
            return matcher.group("host");
        }
        return null;
    }

    public static String getPortFromInfluxdbHttpUrl(String httpUrl) {
        Matcher matcher = StoreConstant.INFLUXDB_HTTP_URL_PATTERN.matcher(httpUrl);
        if (matcher.find()) {
            return matcher.group("port");
        }
        return null;
    }

    public static String getDbNameFromInfluxdbHttpUrl(String httpUrl) {
        Matcher matcher = StoreConstant.INFLUXDB_HTTP_URL_PATTERN.matcher(httpUrl);
        if (matcher.find()) {
            return matcher.group("database");
        }
        return null;
    }
}
