/*
 * Enumerates how source data is selected: the full time range, a given range, or a retention
 * policy, each with an integer code and Chinese label; of maps a stored code back to a constant.
 */
package com.lanrilor.iiot.apps.archive.common;

import java.util.Objects;

/**
 * 取数策略类型
 *
 */
public enum SourceStrategyType {

    FULL_TIME_RANGE(1, "全时间范围取数"),CUSTOM_TIME_RANGE(2, "指定时间范围取数"),RETENTION_POLICY(3, "按保留策略取数"),
    NULL(999, "未知");

    private final Integer value;
    private final String label;

    /**
     * A null or unknown code returns NULL: of(2) gives CUSTOM_TIME_RANGE, of(0) gives NULL.
     */
    public static SourceStrategyType of(Integer type){
        if(Objects.isNull(type)){
            return NULL;
        }
        SourceStrategyType[] values = SourceStrategyType.values();
        for(SourceStrategyType t : values){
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

    private SourceStrategyType(Integer value, String label) {
        this.value = value;
        this.label = label;
    }
}
