package com.lanrilor.iiot.apps.base.common.exception;

/**
 * Unchecked exception of the base app, so it passes through model calls without being declared.
 */
public class BaseException extends RuntimeException {

    public BaseException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, so its stack trace is reported with the message.
     */
    public BaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
