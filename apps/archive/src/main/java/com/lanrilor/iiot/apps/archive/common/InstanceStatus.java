package com.lanrilor.iiot.apps.archive.common;

import java.util.Objects;

/**
 * Status of a task instance run.
 */
public enum InstanceStatus
{
    PENDING(0, "待执行"),
    FAILED(1, "失败"),
    SUCCEED(2, "成功"),
    RETRYING(3, "重试执行中"),
    RUNNING(4, "执行中"),

    /**
     * Returned by of() for null or unmatched codes, so of() never returns null.
     */
    NULL(999, "未知"),
    ;

    private final Integer v;
    private final String l;

    public static InstanceStatus of(Integer status) {
        if (Objects.isNull(status)){
            return NULL;
        }
        InstanceStatus[] values = InstanceStatus.values();
        for (InstanceStatus st : values) {
            if (st.v.equals(status)) {
                return st;
            }
        }
        return NULL;
    }

    public Integer getV() {
        return v;
    }
    public String getL() {
        return l;
    }
    InstanceStatus(Integer value, String label)
    {
        this.v = value;
        this.l = label;
    }

}
