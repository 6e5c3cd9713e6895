/*
 * Caps and defaults that KeyLog applies to log query size and paging.
 */
package com.lanrilor.iiot.apps.keylog.common;

/**
 * 关键日志常量
 */
public class KeyLogConstants {
    public static final int MAX_KEY_LOG_QUERY_CNT = 1000;
    public static final int DEFAULT_SEARCH_LIMIT = 30;
    public static final int DEFAULT_SEARCH_OFFSET = 0;
}
