/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.exception;

public class MetaException extends SnestException {
    public MetaException(String message) {
        super(message);
    }

    public MetaException(String message, Throwable cause) {
        super(message, cause);
    }

    public MetaException(String message, Object... args) {
        super(message, args);
    }

    public MetaException(Throwable cause) {
        super(cause);
    }
}
