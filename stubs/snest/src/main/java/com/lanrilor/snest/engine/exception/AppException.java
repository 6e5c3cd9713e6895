/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.exception;

public class AppException extends SnestException {
    public AppException(String message) {
        super(message);
    }

    public AppException(String message, Throwable cause) {
        super(message, cause);
    }

    public AppException(String message, Object... args) {
        super(message, args);
    }

    public AppException(Throwable cause) {
        super(cause);
    }
}
