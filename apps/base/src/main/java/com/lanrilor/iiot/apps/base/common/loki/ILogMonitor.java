package com.lanrilor.iiot.apps.base.common.loki;

/**
 * Told about each payload a sender sends and how Loki answered.
 */
public interface ILogMonitor {

    void send(byte[] message);

    void sendOk(int status);

    /**
     * status is Loki's HTTP answer; message carries its error text.
     */
    void sendErr(int status, String message);
}
