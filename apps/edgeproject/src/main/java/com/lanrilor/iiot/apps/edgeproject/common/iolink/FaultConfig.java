/*
 * Plain holder of four int settings, each 0 until assigned.
 */
package com.lanrilor.iiot.apps.edgeproject.common.iolink;

public class FaultConfig {
    public int Duration;

    public int CommandRetryCount;

    public int ErrorCounts;

    public int RetryInterval;

}
