package com.lanrilor.iiot.apps.thing.common.exception;

/**
 * 设备服务异常
 */
public class ThingException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare or catch it.
     */
    public ThingException(String message) {
        super(message);
    }

    public ThingException(String message, Throwable cause) {
        super(message, cause);
    }
}
