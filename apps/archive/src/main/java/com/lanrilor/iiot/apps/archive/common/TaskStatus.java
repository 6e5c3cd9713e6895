/*
 * Enumerates task lifecycle states, each with an integer code and Chinese label; of maps a stored
 * code back to a constant.
 */
package com.lanrilor.iiot.apps.archive.common;

import java.util.Objects;

/**
 * 任务状态
 *
 */
public enum TaskStatus {

    PENDING(1, "未执行"),ARCHIVING(2, "归档中"),RESTORING(3, "恢复中"),FINISHED(4, "已完成"),
    NULL(999, "未知");

    private final Integer value;
    private final String label;

    /**
     * Null gives NULL, but a non-null unknown code falls back to PENDING: of(3) gives RESTORING
     * and of(9) gives PENDING.
     */
    public static TaskStatus of(Integer status){
        if(Objects.isNull(status)){
            return NULL;
        }
        TaskStatus[] values = TaskStatus.values();
        for(TaskStatus st : values){
            if(st.value.equals(status)){
                return st;
            }
        }
        return PENDING;
    }

    public Integer getV() {
        return value;
    }

    public String getL(){
        return label;
    }

    private TaskStatus(Integer value, String label) {
        this.value = value;
        this.label = label;
    }
}
