/*
 * Maps integer codes to incremental sync types, with NULL as the fallback for unknown or null
 * codes.
 */
package com.lanrilor.iiot.apps.backup.common;

import java.util.Objects;

/**
 * 增量数据同步类型枚举
 *
 */
public enum IncrSyncType {

    TASK_CREATE_TIME(1, "任务创建时间"),
    CUSTOM_TIME(2, "自定义时间"),
    NULL(999, "未知"),;


    private final Integer v;
    private final String l;


    /**
     * Scans values() in order; null or unmatched codes give NULL, and 999 also reaches NULL
     * through the loop itself.
     */
    public static IncrSyncType of(Integer type) {
        if (Objects.isNull(type))
            return NULL;

        for (IncrSyncType t : values())
            if (t.v.equals(type))
                return t;

        return NULL;
    }


    public Integer getV() {
        return v;
    }

    public String getL() {
        return l;
    }


    IncrSyncType(Integer value, String label) {
        this.v = value;
        this.l = label;
    }

}
