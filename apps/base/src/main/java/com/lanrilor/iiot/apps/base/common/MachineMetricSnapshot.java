/*
 * Pairs a timestamp with metrics grouped under an outer key into inner name-to-value maps; both
 * fields are final.
 */
package com.lanrilor.iiot.apps.base.common;

import java.util.Map;

public class MachineMetricSnapshot{
    public final long timestamp;
    public final Map<String, Map<String, Object>> metrics;

    public MachineMetricSnapshot(long timestamp, Map<String, Map<String, Object>> metrics) {
        this.timestamp = timestamp;
        this.metrics = metrics;
    }
}
