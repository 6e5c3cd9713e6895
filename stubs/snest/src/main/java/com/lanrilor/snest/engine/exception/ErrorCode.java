/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.exception;

public enum ErrorCode {
    APP_EXC(1000), USER_EXC(1001), META_EXC(1002), VALIDATION_EXC(1003);

    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
