/*
 * Three statuses (running, success, failure), each pairing a fixed string code "1", "2" or "3"
 * with a Chinese display message read through getters.
 */
package com.lanrilor.iiot.apps.edgeproject.common;

public enum UpdateBindRelStatusCodeEnum {
    RUNNING("1", "执行中"),
    SUCCESS("2", "成功"),
    FAILURE("3", "失败"),
    ;

    private final String code;
    private final String message;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    UpdateBindRelStatusCodeEnum(String code, String message) {
        this.code = code;
        this.message = message;
    }
}
