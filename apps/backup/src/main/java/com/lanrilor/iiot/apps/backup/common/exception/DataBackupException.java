/*
 * Gives the backup app its own unchecked exception type, whose five constructors pass their
 * arguments unchanged to the matching RuntimeException constructors.
 */
package com.lanrilor.iiot.apps.backup.common.exception;

/**
 * Because it extends RuntimeException, methods can throw it without declaring it.
 */
public class DataBackupException extends RuntimeException {
    public DataBackupException() {
        super();
    }

    public DataBackupException(String message) {
        super(message);
    }

    public DataBackupException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataBackupException(Throwable cause) {
        super(cause);
    }

    public DataBackupException(String message, Throwable cause,
                             boolean enableSuppression,
                             boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
