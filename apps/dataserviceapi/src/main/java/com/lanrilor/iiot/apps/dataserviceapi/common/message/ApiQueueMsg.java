/*
 * Immutable pair of a payload and its data-type label. Both are set only in the constructor and
 * are read through getters.
 */
package com.lanrilor.iiot.apps.dataserviceapi.common.message;

public class ApiQueueMsg {
    //发送的数据
    private Object msg;
    //发送的数据类型
    private String dataType;

    public ApiQueueMsg(String dataType, Object msg) {
        this.dataType = dataType;
        this.msg = msg;
    }

    public Object getMsg() {
        return msg;
    }

    public String getDataType() {
        return dataType;
    }
}
