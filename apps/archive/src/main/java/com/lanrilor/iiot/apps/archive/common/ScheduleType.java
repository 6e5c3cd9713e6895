/*
 * Enumerates how often a task is scheduled, from a single run to monthly, each with an integer
 * code and Chinese label; of maps a stored code back to a constant.
 */
package com.lanrilor.iiot.apps.archive.common;

import java.util.Objects;

/**
 * 任务调度类型
 *
 */
public enum ScheduleType {

    SINGLE_TIME(1, "单次"),EVERY_DAY(2, "每天"),EVERY_WEEK(3, "每周"),EVERY_MONTH(4, "每月"),
    NULL(999, "未知");

    private final Integer value;
    private final String label;

    /**
     * A null or unknown code gives NULL, so of(4) gives EVERY_MONTH and of(5) gives NULL.
     */
    public static ScheduleType of(Integer type){
        if(Objects.isNull(type)){
            return NULL;
        }
        ScheduleType[] values = ScheduleType.values();
        for(ScheduleType t : values){
            if(t.value.equals(type)){
                return t;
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

    private ScheduleType(Integer value, String label) {
        this.value = value;
        this.label = label;
    }
}
