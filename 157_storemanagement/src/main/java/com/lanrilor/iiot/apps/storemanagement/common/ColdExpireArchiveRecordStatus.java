/*
 * Maps the stored integer codes of a cold-data archive execution record to three states plus a
 * fallback. of turns a code into a constant, and toMap lists the real states as code-to-label
 * pairs.
 */
package com.lanrilor.iiot.apps.storemanagement.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 点数据过期归档 执行记录状态 - 冷数据
 **/
public enum ColdExpireArchiveRecordStatus {
    
    PENDING(0, "待执行"),
    FAILED(1, "失败"),
    SUCCEED(2, "成功"),
    /**
     * This is the fallback for absent or unknown codes; of returns it for null or for any
     * unmatched code such as 7.
     */
    NULL(999, "未知"),
   
    ;
    
    private final Integer v;
    private final String l;
    
    public static ColdExpireArchiveRecordStatus of(Integer status) {
        if (Objects.isNull(status)) {
            return NULL;
        }
        final ColdExpireArchiveRecordStatus[] values = ColdExpireArchiveRecordStatus.values();
        for (ColdExpireArchiveRecordStatus st : values) {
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

    ColdExpireArchiveRecordStatus(Integer value, String label) {
        this.v = value;
        this.l = label;
    }

    public static Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>();
        for(ColdExpireArchiveRecordStatus value : ColdExpireArchiveRecordStatus.values()) {
            map.put(value.getV().toString(), value.getL());
        }
        // Dropping the fallback key "999" leaves only the three real states, keyed "0" to "2".
        map.remove(NULL.getV().toString());
        return map;
    }
}
