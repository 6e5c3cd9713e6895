/*
 * Enumerates the states of a task instance, each with an integer code and a Chinese display label;
 * of maps a stored code back to a constant and getV and getL read it out.
 */
package com.lanrilor.iiot.apps.archive.common;

import java.util.Objects;

/**
 * 任务实例状态
 *
 */
public enum InstanceStatus {

    PENDING(0, "待处理"),FAILED(1, "失败"),SUCCEED(2, "成功"),RETRYING(3, "重试执行中"),
    NULL(999, "未知");

    private final Integer value;
    private final String label;

    /**
     * A null or unknown code returns NULL, so of(3) gives RETRYING and of(4) gives NULL.
     */
    public static InstanceStatus of(Integer status){
        if(Objects.isNull(status)){
            return NULL;
        }
        InstanceStatus[] values = InstanceStatus.values();
        for(InstanceStatus st : values){
            if(st.value.equals(status)){
                return st;
            }
        }
        return NULL;
    }

    public Integer getV() {
        return value;
    }

    public String getL(){
        return label;
    }

    private InstanceStatus(Integer value, String label) {
        this.value = value;
        this.label = label;
    }
}
