package com.lanrilor.iiot.apps.archive.common.exception;

/**
 * Unchecked, so it can be thrown through framework callbacks without being declared; callers are
 * not forced to catch it.
 */
public class DataArchiveRestoreException extends RuntimeException {
    /**
     * Extends RuntimeException directly, so a catch of DataArchiveException does not catch this
     * one.
     */
    public DataArchiveRestoreException() {
        super();
    }

    public DataArchiveRestoreException(String message) {
        super(message);
    }

    public DataArchiveRestoreException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * With only a cause, the message becomes the cause's toString(), or null when the cause is
     * null.
     */
    public DataArchiveRestoreException(Throwable cause) {
        super(cause);
    }

    /**
     * The extra flags control suppressed-exception recording and stack-trace capture, as in
     * RuntimeException.
     */
    public DataArchiveRestoreException(String message, Throwable cause,
                             boolean enableSuppression,
                             boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
