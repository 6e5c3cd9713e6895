/*
 * Enumerates storage destinations, server or object storage, each with an integer code, an
 * upper-case name and a Chinese label; of maps a stored code back to a constant.
 */
package com.lanrilor.iiot.apps.archive.common;

import java.util.Objects;

/**
 * 存储类型
 *
 */
public enum TargetType {

    SERVER(1100, "SERVER", "服务器存储"),OSS(1200, "OSS", "对象存储"),NULL(9999, "UNKNOWN", "未知存储");

    private final Integer value;
    private final String label1;
    private final String label2;

    /**
     * Codes are 1100, 1200 and 9999, so of(1200) gives OSS and a null or unlisted code such as
     * 1300 gives NULL.
     */
    public static TargetType of(Integer type){
        if(Objects.isNull(type)){
            return NULL;
        }
        TargetType[] values = TargetType.values();
        for(TargetType t : values){
            if(t.value.equals(type)){
                return t;
            }
        }
        return NULL;
    }

    public Integer getV() {
        return value;
    }

    public String getL1(){
        return label1;
    }

    public String getL2(){
        return label2;
    }

    private TargetType(Integer value, String label1, String label2) {
        this.value = value;
        this.label1 = label1;
        this.label2 = label2;
    }
}
