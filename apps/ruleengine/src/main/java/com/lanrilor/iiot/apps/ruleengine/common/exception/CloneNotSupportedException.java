package com.lanrilor.iiot.apps.ruleengine.common.exception;

/**
 * Unchecked, unlike the java.lang exception of the same name, so callers need not declare it.
 */
public class CloneNotSupportedException extends RuntimeException {

    public CloneNotSupportedException(String message) {
        super(message);
    }

    public CloneNotSupportedException(String message, Throwable cause) {
        super(message, cause);
    }
}
