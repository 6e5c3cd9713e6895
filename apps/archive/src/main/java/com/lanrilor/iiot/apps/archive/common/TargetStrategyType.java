/*
 * Enumerates how archived output is stored, as several files or as one, each with an integer code
 * and Chinese label; of maps a stored code back to a constant.
 */
package com.lanrilor.iiot.apps.archive.common;

import java.util.Objects;

/**
 * 存数策略类型
 *
 */
public enum TargetStrategyType {

    MULTIPLE_FILE_STORAGE(1, "多文件存储"),
    SINGLE_FILE_STORAGE(2, "单文件存储"),
    NULL(999, "未知");

    private final Integer value;
    private final String label;

    /**
     * Null gives NULL, but a non-null unknown code falls back to SINGLE_FILE_STORAGE: of(1) gives
     * MULTIPLE_FILE_STORAGE and of(9) gives SINGLE_FILE_STORAGE.
     */
    public static TargetStrategyType of(Integer type){
        if(Objects.isNull(type)){
            return NULL;
        }
        TargetStrategyType[] values = TargetStrategyType.values();
        for(TargetStrategyType t : values){
            if(t.value.equals(type)){
                return t;
            }
        }

        return SINGLE_FILE_STORAGE;
    }

    public Integer getV() {
        return value;
    }

    public String getL(){
        return label;
    }

    private TargetStrategyType(Integer value, String label) {
        this.value = value;
        this.label = label;
    }
}
