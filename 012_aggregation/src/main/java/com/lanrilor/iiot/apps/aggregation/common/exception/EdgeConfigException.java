/*
 * Raises application errors through SnestException. Constructors that take no code use the code of
 * the shared errorEnum field, which starts as ErrorCode.APP_EXC, while the others pass on the
 * caller's code. The variants add a cause, i18n arguments, or both; where a Locale is passed it is
 * left null.
 */
package com.lanrilor.iiot.apps.aggregation.common.exception;

import com.lanrilor.snest.engine.exception.ErrorCode;
import com.lanrilor.snest.engine.exception.SnestException;

import java.util.Locale;

/**
 * 边缘配置下发执行异常
 */
public class EdgeConfigException extends SnestException {
    public EdgeConfigException() {
        super(EdgeConfigException.errorEnum);
    }

    public EdgeConfigException(Throwable t) {
        super(EdgeConfigException.errorEnum, t);
    }

    public EdgeConfigException(String message) {
        super(EdgeConfigException.errorEnum.getCode(), message);
    }

    public EdgeConfigException(String message, Throwable t) {
        super(EdgeConfigException.errorEnum.getCode(), message, t);
    }

    public EdgeConfigException(int code, String message) {
        super(code, message);
    }

    public EdgeConfigException(int code, String message, Object... i18ns) {
        super(code, message, i18ns);
    }

    public EdgeConfigException(int code, String message, Throwable t) {
        super(code, message, t);
    }

    public EdgeConfigException(Throwable t, int code, String message, Object... i18nsAndArgs) {
        // Passes t as the cause, followed by the i18n arguments.
        super(t, code, (Locale) null, message, i18nsAndArgs);
    }

    public EdgeConfigException(String message, Object... i18nsAndArgs) {
        super(EdgeConfigException.errorEnum.getCode(), message, i18nsAndArgs);
    }

    public EdgeConfigException(Throwable t, String message, Object... i18nsAndArgs) {
        super(t, EdgeConfigException.errorEnum.getCode(), (Locale) null, message, i18nsAndArgs);
    }

    /**
     * Public and not final, and constructors read it when they run, so reassigning it changes the
     * code of every later instance built without an explicit code.
     */
    public static ErrorCode errorEnum = ErrorCode.APP_EXC;
}
