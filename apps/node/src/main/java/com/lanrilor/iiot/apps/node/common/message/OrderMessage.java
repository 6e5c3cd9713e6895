/*
 * Envelope for an order: timestamp, reporter, request id, message type and an OrderData payload.
 */
package com.lanrilor.iiot.apps.node.common.message;

public class OrderMessage {

    public Long ts;
    public String reporter;
    public String requestId;
    public String type;
    public OrderData data;

}
