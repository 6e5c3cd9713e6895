/*
 * Holds one scheduled sampling job: its id, a read address, the entity and property it belongs to,
 * its period and its next due time. samplingOpcuaJob keeps these objects in a map and in a set
 * sorted by due time and then id.
 */
package com.lanrilor.iiot.apps.accessopcua.common;

public class SamplingData {
    private String id;
    private String address;
    private String entityId;
    private String propertyId;
    /**
     * When samplingOpcuaJob reschedules the job, this is set on the System.nanoTime scale, so it
     * must be compared with nanoTime readings.
     */
    private long nextExecutionTime;
    private long samplingPeriod; // 毫秒

    public SamplingData(String id, String address, String entityId, String propertyId, long nextExecutionTime, long samplingPeriod) {
        this.id = id;
        this.address = address;
        this.entityId = entityId;
        this.propertyId = propertyId;
        this.nextExecutionTime = nextExecutionTime;
        this.samplingPeriod = samplingPeriod;
    }

    public String getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public long getNextExecutionTime() {
        return nextExecutionTime;
    }

    /**
     * Change this only while the object is outside samplingOpcuaJob's sorted set, because that
     * set's order depends on this value.
     */
    public void setNextExecutionTime(long nextExecutionTime) {
        this.nextExecutionTime = nextExecutionTime;
    }

    public long getSamplingPeriod() {
        return samplingPeriod;
    }

    public void setSamplingPeriod(long samplingPeriod) {
        this.samplingPeriod = samplingPeriod;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getPropertyId() {
        return propertyId;
    }

    public void setPropertyId(String propertyId) {
        this.propertyId = propertyId;
    }
}
