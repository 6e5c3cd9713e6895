/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.exception;

public class ValidationException extends SnestException {
    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ValidationException(String message, Object... args) {
        super(message, args);
    }

    public ValidationException(Throwable cause) {
        super(cause);
    }
}
