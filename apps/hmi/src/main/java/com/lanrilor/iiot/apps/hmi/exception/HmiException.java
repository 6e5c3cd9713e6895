/*
 * Unchecked exception for the HMI app, whose constructors each pass their arguments straight to
 * RuntimeException.
 */
package com.lanrilor.iiot.apps.hmi.exception;

public class HmiException extends RuntimeException {
    public HmiException() {
    }

    public HmiException(String message) {
        super(message);
    }

    public HmiException(String message, Throwable cause) {
        super(message, cause);
    }

    public HmiException(Throwable cause) {
        super(cause);
    }

    /**
     * Lets callers turn off suppression and stack-trace capture, as RuntimeException's protected
     * four-argument constructor allows.
     */
    public HmiException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
