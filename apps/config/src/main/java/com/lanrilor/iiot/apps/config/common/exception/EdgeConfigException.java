package com.lanrilor.iiot.apps.config.common.exception;

import com.lanrilor.snest.engine.exception.ErrorCode;
import com.lanrilor.snest.engine.exception.SnestException;

/**
 * 配置异常
 */
public class EdgeConfigException extends SnestException {

    public EdgeConfigException(String message) {
        super(errorEnum.getCode(), message, new Object[0]);
    }

    public EdgeConfigException(String message, Throwable cause) {
        super(errorEnum.getCode(), message, cause);
    }

    /**
     * 默认异常码
     */
    public static ErrorCode errorEnum = ErrorCode.APP_EXC;
}
