package com.lanrilor.iiot.apps.access.common.exception;

/**
 * 接入服务异常
 */
public class AccessException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it; the two-argument form keeps the cause.
     */
    public AccessException(String message) {
        super(message);
    }

    public AccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
