package com.lanrilor.iiot.apps.base.common.loki;

/**
 * Sends one encoded push payload to Loki.
 */
public interface ILogSender {

    /**
     * The monitor may be null: TinyLoki.start passes null.
     */
    void configure(LogSenderSettings logSenderSettings, ILogMonitor logMonitor);

    void send(byte[] message);
}
