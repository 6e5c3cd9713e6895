/*
 * Pairs a write-byte count with the timestamp it was taken at; both are passed to the constructor.
 */
package com.lanrilor.iiot.apps.base.common.dashboard;

public class WriteDiskState {
    public Long writeBytes;
    public Long timestamp;
    public WriteDiskState(Long writeBytes, Long timestamp) {
        this.writeBytes = writeBytes;
        this.timestamp = timestamp;
    }
}
