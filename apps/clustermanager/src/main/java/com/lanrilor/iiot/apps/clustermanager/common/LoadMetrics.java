/*
 * Holds one service's seven load readings plus a score. checkMetrics returns true only when all
 * seven readings are non-null; serviceName and score are not checked.
 */
package com.lanrilor.iiot.apps.clustermanager.common;

public class LoadMetrics {
    public String serviceName;

    public Double score;

    public Double cpuUtilization;
    public Double memoryUtilization;
    public Integer health;
    public Integer queueBacklog;
    public Integer activateConnections;
    public Integer onlineConnections;
    public Integer dataThroughput;

    public boolean checkMetrics() {
        return cpuUtilization != null &&
                memoryUtilization != null &&
                health != null &&
                queueBacklog != null &&
                activateConnections != null &&
                onlineConnections != null &&
                dataThroughput != null;
    }
}
