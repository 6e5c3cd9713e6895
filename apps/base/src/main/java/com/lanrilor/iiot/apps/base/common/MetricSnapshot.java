/*
 * Pairs a timestamp with one flat map of metric names to values, both fixed at construction.
 */
package com.lanrilor.iiot.apps.base.common;

import java.util.Map;

public class MetricSnapshot{
    public final long timestamp;
    public final Map<String,Object> metrics;

    public MetricSnapshot(long timestamp, Map<String, Object> metrics) {
        this.timestamp = timestamp;
        this.metrics = metrics;
    }
}
