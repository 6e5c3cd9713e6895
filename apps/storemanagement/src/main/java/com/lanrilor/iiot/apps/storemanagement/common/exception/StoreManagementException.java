package com.lanrilor.iiot.apps.storemanagement.common.exception;

/**
 * 存储管理异常
 */
public class StoreManagementException extends RuntimeException {
    /**
     * Unchecked, so it passes out of methods that have no throws clause.
     */
    public StoreManagementException(String message) {
        super(message);
    }

    public StoreManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
