/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.exception;

public class UserException extends SnestException {
    public UserException(String message) {
        super(message);
    }

    public UserException(String message, Throwable cause) {
        super(message, cause);
    }

    public UserException(String message, Object... args) {
        super(message, args);
    }

    public UserException(Throwable cause) {
        super(cause);
    }
}
