/*
 * Mutable holder for one tag's sampling schedule: its id, the time of its next execution and its
 * sampling period. The id is set only in the constructor, while the next execution time and the
 * period both have setters and can change afterwards.
 */
package com.lanrilor.iiot.apps.thing.common;

public class SamplingTagData {
    private String id;
    private long nextExecutionTime;
    private long samplingPeriod;

    public SamplingTagData(String id, long nextExecutionTime, long samplingPeriod) {
        this.id = id;
        this.nextExecutionTime = nextExecutionTime;
        this.samplingPeriod = samplingPeriod;
    }

    public String getId() {
        return id;
    }

    public long getNextExecutionTime() {
        return nextExecutionTime;
    }

    public void setNextExecutionTime(long nextExecutionTime) {
        this.nextExecutionTime = nextExecutionTime;
    }

    public long getSamplingPeriod() {
        return samplingPeriod;
    }

    public void setSamplingPeriod(long samplingPeriod) {
        this.samplingPeriod = samplingPeriod;
    }
}
