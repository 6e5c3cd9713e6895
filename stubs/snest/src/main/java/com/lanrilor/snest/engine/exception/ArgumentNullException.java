/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.exception;

public class ArgumentNullException extends AppException {
    public ArgumentNullException(String message) {
        super(message);
    }

    public ArgumentNullException(String message, Throwable cause) {
        super(message, cause);
    }

    public ArgumentNullException(String message, Object... args) {
        super(message, args);
    }

    public ArgumentNullException(Throwable cause) {
        super(cause);
    }
}
