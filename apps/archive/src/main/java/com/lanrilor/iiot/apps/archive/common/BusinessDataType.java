/*
 * Enumerates business data categories with integer codes and Chinese labels; of maps a stored code
 * back to a constant.
 */
package com.lanrilor.iiot.apps.archive.common;

import java.util.Objects;

/**
 * 业务数据类型
 *
 */
public enum BusinessDataType {

    HISTORY_TAG_VALUE(1, "历史工况"),HISTORY_AGG_VALUE(2, "历史聚合"),HISTORY_ALM_VALUE(3, "历史报警"),NULL(999, "未知");

    private final Integer value;
    private final String label;

    /**
     * Null gives NULL, but a non-null unknown code falls back to HISTORY_TAG_VALUE: of(3) gives
     * HISTORY_ALM_VALUE, of(5) gives HISTORY_TAG_VALUE, and NULL comes back otherwise only for
     * of(999).
     */
    public static BusinessDataType of(Integer type){
        if(Objects.isNull(type)){
            return NULL;
        }

        BusinessDataType[] values = BusinessDataType.values();
        for(BusinessDataType t : values){
            if(t.value.equals(type)){
                return t;
            }
        }

        return HISTORY_TAG_VALUE;
    }

    public Integer getV() {
        return value;
    }

    public String getL(){
        return label;
    }

    private BusinessDataType(Integer value, String label) {
        this.value = value;
        this.label = label;
    }
}
