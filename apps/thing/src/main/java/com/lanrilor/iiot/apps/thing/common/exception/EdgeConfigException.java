/*
 * Signals configuration errors through SnestException, forwarding the caller's error code,
 * message, format arguments and cause. Constructors without an explicit code use errorEnum, which
 * starts as ErrorCode.APP_EXC.
 */
package com.lanrilor.iiot.apps.thing.common.exception;

import com.lanrilor.snest.engine.exception.ErrorCode;
import com.lanrilor.snest.engine.exception.SnestException;

import java.util.Locale;

/**
 * 配置异常
 */
public class EdgeConfigException extends SnestException {

    /**
     * errorEnum is read when each exception is constructed, so reassigning that static field
     * changes the code of every exception built afterwards.
     */
    public EdgeConfigException() {
        super(errorEnum);
    }

    public EdgeConfigException(Throwable cause) {
        super(errorEnum, cause);
    }

    public EdgeConfigException(String message) {
        super(errorEnum.getCode(), message, new Object[0]);
    }

    public EdgeConfigException(String message, Throwable cause) {
        super(errorEnum.getCode(), message, cause);
    }

    public EdgeConfigException(int errorCode, String message) {
        super(errorCode, message, new Object[0]);
    }

    public EdgeConfigException(int errorCode, String messageFormat, Object... args) {
        super(errorCode, messageFormat, args);
    }

    public EdgeConfigException(int errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    public EdgeConfigException(Throwable cause, int errorCode, String messageFormat, Object... args) {
        // Passes cause as the cause, followed by the format arguments.
        super(cause, Integer.valueOf(errorCode), (Locale) null, messageFormat, args);
    }

    public EdgeConfigException(String messageFormat, Object... args) {
        super(errorEnum.getCode(), messageFormat, args);
    }

    /**
     * Same as the constructor above, but uses the default code from errorEnum instead of an
     * explicit one.
     */
    public EdgeConfigException(Throwable cause, String messageFormat, Object... args) {
        super(cause, Integer.valueOf(errorEnum.getCode()), (Locale) null, messageFormat, args);
    }

    /**
     * 默认异常码
     */
    public static ErrorCode errorEnum = ErrorCode.APP_EXC;
}
