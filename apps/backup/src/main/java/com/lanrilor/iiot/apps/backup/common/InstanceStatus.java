package com.lanrilor.iiot.apps.backup.common;

import java.util.Objects;

/**
 * 数据备份/恢复作业实例状态枚举
 *
 */
public enum InstanceStatus {

    /**
     * The codes are persisted, so existing constants must keep their numbers; NULL (999) is only a
     * lookup fallback.
     */
    PENDING(0, "待执行"),
    FAILED(1, "失败"),
    SUCCEED(2, "成功"),
    RETRYING(3, "重试执行中"),
    RUNNING(4, "执行中"),
    NULL(999, "未知"),;


    private final Integer v;
    private final String l;


    /**
     * Null or an unknown code gives NULL, never an exception.
     */
    public static InstanceStatus of(Integer status) {
        if (Objects.isNull(status))
            return NULL;

        for (InstanceStatus st : values())
            if (st.v.equals(status))
                return st;

        return NULL;
    }


    public Integer getV() {
        return v;
    }

    public String getL() {
        return l;
    }


    InstanceStatus(Integer value, String label) {
        this.v = value;
        this.l = label;
    }

}
