/*
 * Converts the stored integer codes of an expire-archive instance to five states plus a fallback,
 * and back again through getV. of looks up a code, in tests membership in a caller's status list,
 * and toMap builds code-to-label pairs for the real states.
 */
package com.lanrilor.iiot.apps.storemanagement.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;

public enum ExpireArchiveInstanceStatus {
    
    PENDING(0, "待执行"),
    EXECUTING(1, "执行中"),
    RETRYING(2, "重试中"),
    FAILED(3, "失败"),
    SUCCEED(4, "成功"),
    NULL(999, "未知"),
    
    ;
    
    private final Integer v;
    private final String l;
    
    /**
     * Scans values() in order; a null or unmatched code, such as 9, yields NULL instead of
     * throwing.
     */
    public static ExpireArchiveInstanceStatus of(Integer status) {
        if (Objects.isNull(status)) {
            return NULL;
        }
        final ExpireArchiveInstanceStatus[] values = ExpireArchiveInstanceStatus.values();
        for (ExpireArchiveInstanceStatus st : values) {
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
    
    /**
     * A null or empty list counts as no match, so callers can pass either without a guard.
     */
    public boolean in(List<ExpireArchiveInstanceStatus> statusList) {
        if (CollectionUtils.isEmpty(statusList)) {
            return false;
        }
        return statusList.contains(this);
    }

    ExpireArchiveInstanceStatus(Integer value, String label) {
        this.v = value;
        this.l = label;
    }

    public static Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>();
        for(ExpireArchiveInstanceStatus value : ExpireArchiveInstanceStatus.values()) {
            map.put(value.getV().toString(), value.getL());
        }
        // Removing key "999" leaves the five states keyed "0" to "4"; the HashMap keeps no order.
        map.remove(NULL.getV().toString());
        return map;
    }
}
