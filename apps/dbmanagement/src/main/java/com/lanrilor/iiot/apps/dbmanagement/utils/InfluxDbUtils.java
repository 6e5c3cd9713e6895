package com.lanrilor.iiot.apps.dbmanagement.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InfluxDbUtils {

    // Matches http(s)://<host>:<port>/<database>[?<params>]
    private static final Pattern INFLUXDB_HTTP_URL_PATTERN;

    static {
        // Same host rule as the JDBC patterns: a dotted domain name, a single label, or a dotted
        // IPv4 address.
        INFLUXDB_HTTP_URL_PATTERN = Pattern.compile("^https?://(?<host>((((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,63})|((?!-)[A-Za-z0-9-]{1,63}(?<!-)))|((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)):(?<port>\\d+)/(?<database>[\\w-]+)(?:\\?(?<params>.*))?$");
    }

    /**
     * Returns null when the URL does not match.
     */
    public static String getHostFromHttpUrl(String url) {
        // A null url throws NullPointerException from matcher.
        Matcher matcher = INFLUXDB_HTTP_URL_PATTERN.matcher(url);
        // The pattern is anchored by ^ and $, so find() matches the whole URL or nothing.
        if (matcher.find()) {
            return matcher.group("host");
        } else {
            return null;
        }
    }

    public static String getPortFromHttpUrl(String url) {
        Matcher matcher = INFLUXDB_HTTP_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("port");
        } else {
            return null;
        }
    }

    /**
     * Word characters and hyphens only; anything after "?" is excluded.
     */
    public static String getDbNameFromHttpUrl(String url) {
        Matcher matcher = INFLUXDB_HTTP_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("database");
        } else {
            return null;
        }
    }
}
