/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.exception;

public class ModelException extends SnestException {
    public ModelException(String message) {
        super(message);
    }

    public ModelException(String message, Throwable cause) {
        super(message, cause);
    }

    public ModelException(String message, Object... args) {
        super(message, args);
    }

    public ModelException(Throwable cause) {
        super(cause);
    }
}
