/*
 * Maps the string codes of a cold archive batch status to enum constants and back, each constant
 * holding a code and a display label. Both lookups fall back to NULL for null or unmatched input
 * instead of throwing. toMap builds a code-to-label map for every real status and leaves NULL out.
 */
package com.lanrilor.iiot.apps.storemanagement.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 数据归档的批次状态枚举类
 *
 */
public enum ColdExpireArchiveRecordStatus {
    PENDING ("0", "待执行"),
    RUNNING("1", "执行中"),
    FAILED("2", "失败"),
    SUCCEED("3", "成功"),
    NULL("999", "未知")
    ;
    
    private final String v;
    private final String l;
    
    /**
     * Scans values() in order and compares codes with equals, so "3" yields SUCCEED, while "7" or
     * null yields NULL.
     */
    public static ColdExpireArchiveRecordStatus of(String value) {
        if (Objects.isNull(value)) {
            return NULL;
        }
        ColdExpireArchiveRecordStatus[] values = ColdExpireArchiveRecordStatus.values();
        for (ColdExpireArchiveRecordStatus st : values) {
            if (st.v.equals(value)) {
                return st;
            }
        }
        return NULL;
    }

    /**
     * Null returns before toString is reached; otherwise the number is turned into its string, so
     * 2 becomes "2" and maps to FAILED.
     */
    public static ColdExpireArchiveRecordStatus of(Integer status) {
        if (Objects.isNull(status)) {
            return NULL;
        }
        return of(status.toString());
    }
    
    public String getV() {
        return v;
    }
    
    public String getL() {
        return l;
    }
    ColdExpireArchiveRecordStatus(String value, String label) {
        this.v = value;
        this.l = label;
    }
    
    public static Map<String, String> toMap(){
        Map<String,String>map=new HashMap<>();
        ColdExpireArchiveRecordStatus[] values = ColdExpireArchiveRecordStatus.values();
        for (ColdExpireArchiveRecordStatus t: values) {
            map.put(t.getV(),t.getL());
        }
        //移除null
        map.remove(NULL.getV());
        return map;
    }
}
