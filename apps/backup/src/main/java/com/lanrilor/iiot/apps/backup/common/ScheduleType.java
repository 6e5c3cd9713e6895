/*
 * Maps integer codes to backup schedule frequencies, falling back to NULL for absent or unknown
 * codes.
 */
package com.lanrilor.iiot.apps.backup.common;

import java.util.Objects;

/**
 * 数据备份定时调度类型枚举
 *
 */
public enum ScheduleType {

    SINGLE_TIME(1, "单次"),
    EVERY_DAY(2, "每天"),
    EVERY_WEEK(3, "每周"),
    EVERY_MONTH(4, "每月"),
    NULL(999, "未知"),;


    private final Integer v;
    private final String l;


    /**
     * Returns the constant whose code equals type, so of(4) gives EVERY_MONTH; null or unmatched
     * codes such as 0 give NULL.
     */
    public static ScheduleType of(Integer type) {
        if (Objects.isNull(type))
            return NULL;

        for (ScheduleType t : values())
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


    ScheduleType(Integer value, String label) {
        this.v = value;
        this.l = label;
    }

}
