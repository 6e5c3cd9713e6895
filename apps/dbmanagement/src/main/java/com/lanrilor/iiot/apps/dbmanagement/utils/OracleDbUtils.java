/*
 * Parses JDBC URLs whose port is followed by :sid instead of /database, using one precompiled
 * pattern with the same host rules as CommonDbUtils. Every getter matches afresh and returns null
 * on no match.
 */
package com.lanrilor.iiot.apps.dbmanagement.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDbUtils {

    // Matches jdbc:<db>:...@<host>:<port>:<sid>[?<params>]
    private static final Pattern ORCALE_JDBC_URL_PATTERN;

    static {
        // Example: jdbc:x:thin:@db01:1521:S1 matches with host db01, port 1521, sid S1 and no
        // params; a URL with /name after the port does not match, so every getter returns null for
        // it.
        ORCALE_JDBC_URL_PATTERN = Pattern.compile("^jdbc:(?<db>[\\w-]+):.*((//)|@)(?<host>((((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,63})|((?!-)[A-Za-z0-9-]{1,63}(?<!-)))|((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)):(?<port>\\d+):(?<sid>[\\w-]+)(?:\\?(?<params>.*))?$");
    }

    public static String getHostFromJDBCUrl(String url) {
        Matcher matcher = ORCALE_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("host");
        } else {
            return null;
        }
    }

    public static String getPortFromJDBCUrl(String url) {
        Matcher matcher = ORCALE_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("port");
        } else {
            return null;
        }
    }


    /**
     * The sid may hold only word characters and hyphens, so a dotted value after the port fails
     * the match.
     */
    public static String getSidFromJDBCUrl(String url) {
        Matcher matcher = ORCALE_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("sid");
        } else {
            return null;
        }
    }

    public static String getParamsFromJDBCUrl(String url) {
        Matcher matcher = ORCALE_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("params");
        } else {
            return null;
        }
    }

}
