/*
 * Pairs a read-byte count with the timestamp it was taken at; both are passed to the constructor.
 */
package com.lanrilor.iiot.apps.base.common.dashboard;

public class ReadDiskState {
    public Long readBytes;
    public Long timestamp;
    public ReadDiskState(Long readBytes, Long timestamp) {
        this.readBytes = readBytes;
        this.timestamp = timestamp;
    }
}
