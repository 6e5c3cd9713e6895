package com.lanrilor.iiot.apps.archive.common;

/**
 * 连接测试结果
 */
public class ConnectionResponse {
    private final boolean success;
    private final String message;

    /**
     * Private, so instances come only from success() and failure().
     */
    private ConnectionResponse(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static ConnectionResponse success() {
        // A success always carries an empty message, never null; a failure keeps whatever message
        // it was given, null included.
        return new ConnectionResponse(true, "");
    }

    public static ConnectionResponse failure(String message) {
        return new ConnectionResponse(false, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
