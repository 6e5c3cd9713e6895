package com.lanrilor.iiot.apps.ruleengine.common.exception;

/**
 * Unchecked. The two-argument form keeps the underlying cause and its stack trace.
 */
public class MessageProcessException extends RuntimeException {

    public MessageProcessException(String message) {
        super(message);
    }

    public MessageProcessException(String message, Throwable cause) {
        super(message, cause);
    }
}
