/*
 * Message envelope: request id, type, timestamp, reporter and Data payload.
 */
package com.lanrilor.iiot.apps.access.common.message;

public class Message {
    public String requestId;
    public String type;
    public Long ts;
    public String reporter;
    public Data data;

}
