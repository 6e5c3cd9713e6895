package com.lanrilor.iiot.apps.base.common.loki;

/**
 * One Loki stream (a fixed label set). Timestamps are epoch milliseconds.
 */
public interface ILogStream {

    /**
     * Queues the line stamped now; it is sent with the controller's next batch.
     */
    void log(String line);

    /**
     * Queues the line with the given time; it is sent with the controller's next batch.
     */
    void log(long timestampMs, String line);

    /**
     * Sends the line at once, in the caller's thread; a failed send throws.
     */
    void logReal(long timestampMs, String line);
}
