/*
 * Maps integer codes 0 to 6 to backup or restore job states, and any other code to NULL.
 */
package com.lanrilor.iiot.apps.backup.common;

import java.util.Objects;

/**
 * 数据备份/恢复作业状态枚举
 *
 */
public enum RecordStatus {

    PENDING(0, "待执行"),
    COUNT_FAILED(1, "统数失败"),
    CREATE_DB_FAILED(2, "建库失败"),
    CREATE_TAB_FAILED(3, "建表失败"),
    SYNC_FAILED(4, "同步失败"),
    SUCCEED(5, "成功"),
    RUNNING(6, "执行中"),
    NULL(999, "未知"),;


    private final Integer v;
    private final String l;


    /**
     * Null input returns NULL before the scan; otherwise the constant whose code equals status
     * wins, so of(4) gives SYNC_FAILED and of(7) gives NULL.
     */
    public static RecordStatus of(Integer status) {
        if (Objects.isNull(status))
            return NULL;

        for (RecordStatus st : values())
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


    RecordStatus(Integer value, String label) {
        this.v = value;
        this.l = label;
    }

}
