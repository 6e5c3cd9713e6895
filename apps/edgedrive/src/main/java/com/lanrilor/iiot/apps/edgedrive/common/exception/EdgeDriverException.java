/*
 * Unchecked exception for the edge drive code, so callers need not declare it; each constructor
 * forwards its arguments unchanged to the matching RuntimeException constructor.
 */
package com.lanrilor.iiot.apps.edgedrive.common.exception;

public class EdgeDriverException extends RuntimeException {
    public EdgeDriverException() {
        super();
    }
    public EdgeDriverException(String message) {
        super(message);
    }
    public EdgeDriverException(String message, Throwable cause) {
        super(message, cause);
    }
    public EdgeDriverException(Throwable cause) {
        super(cause);
    }
    /**
     * Lets the caller turn off suppressed-exception recording and stack trace capture.
     */
    public EdgeDriverException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
