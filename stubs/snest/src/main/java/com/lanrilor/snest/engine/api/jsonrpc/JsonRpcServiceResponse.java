/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.api.jsonrpc;

/** A plain answer of a service: a message and an error code (0 = fine). */
public class JsonRpcServiceResponse {
    private String message;
    private int errorCode;
    private Object data;

    public static JsonRpcServiceResponse message(String message) {
        JsonRpcServiceResponse r = new JsonRpcServiceResponse();
        r.message = message;
        return r;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
