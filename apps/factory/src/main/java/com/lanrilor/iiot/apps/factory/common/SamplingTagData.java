/*
 * Mutable holder for one sampling schedule: an id, the time of its next run and the period between
 * runs, plus optional entity and custom property ids.
 */
package com.lanrilor.iiot.apps.factory.common;

/**
 * One scheduled sampling entry. nextExecutionTime is a key in the TreeSet of SamplingTagValue, so
 * it must not be changed while the entry is in that set.
 */
public class SamplingTagData {
    private String id;
    private long nextExecutionTime;
    private long samplingPeriod;
    /**
     * entityId and customPropertyId stay null when the three-argument constructor is used and no
     * setter is called afterwards.
     */
    private String entityId;
    private String customPropertyId;

    public SamplingTagData(String id, long nextExecutionTime, long samplingPeriod) {
        this.id = id;
        this.nextExecutionTime = nextExecutionTime;
        this.samplingPeriod = samplingPeriod;
    }

    public SamplingTagData(String id, String entityId, String customPropertyId, long nextExecutionTime, long samplingPeriod) {
        // Delegates so both constructors set id, next time and period the same way.
        this(id, nextExecutionTime, samplingPeriod);
        this.entityId = entityId;
        this.customPropertyId = customPropertyId;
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

    /**
     * Changing the period leaves nextExecutionTime as it is; only setNextExecutionTime moves it.
     */
    public void setSamplingPeriod(long samplingPeriod) {
        this.samplingPeriod = samplingPeriod;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setCustomPropertyId(String customPropertyId) {
        this.customPropertyId = customPropertyId;
    }
}
