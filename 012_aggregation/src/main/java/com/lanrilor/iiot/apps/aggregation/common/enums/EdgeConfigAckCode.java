/*
 * Pairs each acknowledgement code with its meaning and decides whether a received code counts as
 * success.
 */
package com.lanrilor.iiot.apps.aggregation.common.enums;

public enum EdgeConfigAckCode {
    // Code or result : meaning
    // 100 : 收到消息
    // 200 : 进行中
    // 201 : 成功
    // 400 : 失败
    INIT_STATUS("100", "收到消息"),
    EXECUTING_STATUS("200", "进行中"),
    SUCCESS_STATUS("201", "成功"),
    ERROR_STATUS("400", "失败"),
    ;

    private EdgeConfigAckCode(String code, String result) {
        this.code = code;
        this.result = result;
    }

    private String code;
    private String result;

    /**
     * Only null, an empty string or 400 fail; every other code passes, so 100 and 200 return true,
     * and so does an unknown code such as 999.
     */
    public static Boolean isSuccess(String code){
        if(code==null || "".equals(code)){
            return false;
        }
        if(EdgeConfigAckCode.ERROR_STATUS.code.equals(code)){
            return false;
        }else{
            return true;
        }
    }
}
