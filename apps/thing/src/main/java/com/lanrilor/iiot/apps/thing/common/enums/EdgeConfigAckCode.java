/*
 * Lists acknowledgement codes for edge configuration messages and decides success from a raw code
 * string.
 */
package com.lanrilor.iiot.apps.thing.common.enums;

public enum EdgeConfigAckCode {

    INIT_STATUS("100", "收到消息"),
    EXECUTING_STATUS("200", "进行中"),
    SUCCESS_STATUS("201", "成功"),
    ERROR_STATUS("400", "失败");

    private String code;
    private String result;

    EdgeConfigAckCode(String code, String result) {
        this.code = code;
        this.result = result;
    }

    /**
     * 根据ack返回码判断是否成功
     */
    public static Boolean isSuccess(String code) {
        if (code == null || "".equals(code)) {
            return false;
        }
        // Any non-empty code other than "400" counts as success, so "100", "200" and an
        // unrecognised code such as "999" all return true.
        return !ERROR_STATUS.code.equals(code);
    }

}
