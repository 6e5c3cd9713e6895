package com.lanrilor.iiot.apps.logloki.common;

/**
 * 一条loki日志流，写入的日志由LogController批量推送
 */
public interface ILogStream {

    /**
     * 以当前时间记录一行日志
     */
    void log(String line);

    /**
     * 以给定时间（毫秒）记录一行日志
     */
    void log(long timestampMs, String line);
}
