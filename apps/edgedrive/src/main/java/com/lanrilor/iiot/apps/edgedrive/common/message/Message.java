/*
 * Public mutable message envelope: timestamp, reporter, request id, type and Data payload.
 */
package com.lanrilor.iiot.apps.edgedrive.common.message;

public class Message {

    public Long ts;

    public String reporter;

    public String requestId;

    public String type;

    public Data data;
}
