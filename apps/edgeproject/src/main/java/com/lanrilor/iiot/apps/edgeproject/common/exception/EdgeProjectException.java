/*
 * Unchecked exception that callers need not declare; each constructor passes its arguments
 * straight to RuntimeException, and the five-argument form can turn off suppression and
 * stack-trace capture.
 */
package com.lanrilor.iiot.apps.edgeproject.common.exception;

public class EdgeProjectException extends RuntimeException {

    public EdgeProjectException() {
    }

    public EdgeProjectException(String message) {
        super(message);
    }

    public EdgeProjectException(String message, Throwable cause) {
        super(message, cause);
    }

    public EdgeProjectException(Throwable cause) {
        super(cause);
    }

    public EdgeProjectException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
