/*
 * Codes a retry as automatic (1) or manual (2) with Integer codes rather than strings, returning
 * NULL (9) for null or unrecognized values.
 */
package com.lanrilor.iiot.apps.storemanagement.common;

import java.util.Objects;

public enum RetryType {
    AUTO_RETRY (1, "自动重试"),
    MANU_RETRY (2, "手动重试"),
    NULL (9, "UNKNOWN")
    ;
    
    private final Integer v;
    private final String l;
    
    /**
     * Compares boxed values with Integer.equals, so 3 gives NULL and 9 gives NULL itself.
     */
    public static RetryType of(Integer type) {
        if (Objects.isNull(type)) {
            return NULL;
        }
        RetryType[] values = RetryType.values();
        for (RetryType t : values) {
            if (t.v.equals(type)) {
                return t;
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
    
    RetryType(Integer value, String label) {
        this.v = value;
        this.l = label;
    }
}
