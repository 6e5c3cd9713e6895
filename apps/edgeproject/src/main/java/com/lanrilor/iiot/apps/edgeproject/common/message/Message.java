/*
 * Plain data holder wrapping a Data payload with reporter, request id and type strings, plus a
 * boxed ts that is null when unset.
 */
package com.lanrilor.iiot.apps.edgeproject.common.message;

public class Message {
    public Data data;

    public String reporter;

    public String requestId;

    public Long ts;

    public String type;

}
