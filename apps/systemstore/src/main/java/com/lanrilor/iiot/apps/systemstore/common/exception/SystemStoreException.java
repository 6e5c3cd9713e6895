/*
 * Unchecked exception for system store failures; each constructor passes its arguments straight to
 * RuntimeException, so message, cause, suppression and stack trace behave as there.
 */
package com.lanrilor.iiot.apps.systemstore.common.exception;

public class SystemStoreException extends RuntimeException {
    public SystemStoreException() {
    }

    public SystemStoreException(String message) {
        super(message);
    }

    public SystemStoreException(String message, Throwable cause) {
        super(message, cause);
    }

    public SystemStoreException(Throwable cause) {
        super(cause);
    }

    public SystemStoreException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
