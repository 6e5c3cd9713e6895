/*
 * Holds instance status codes "0" to "4", with a retrying state between running and failed, plus
 * NULL for anything unknown; each constant carries a string code and a label. of resolves a string
 * or Integer code and falls back to NULL for null or unknown codes. in tests membership in a list
 * of statuses, and toMap lists every code except NULL's with its label.
 */
package com.lanrilor.iiot.apps.storemanagement.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;

/**
 * 数据归档的批次状态枚举类
 *
 */
public enum ExpireArchiveInstanceStatus {
    PENDING ("0", "待执行"),
    RUNNING("1", "执行中"),
    RETRYING("2", "重试中"),
    FAILED("3", "失败"),
    SUCCEED("4", "成功"),
    NULL("999", "未知")
    ;
    
    private final String v;
    private final String l;
    
    /**
     * Linear scan with equals; here "2" gives RETRYING, whereas in the cold batch status "2" means
     * failure, so codes are not interchangeable between these enums.
     */
    public static ExpireArchiveInstanceStatus of(String value) {
        if (Objects.isNull(value)) {
            return NULL;
        }
        ExpireArchiveInstanceStatus[] values = ExpireArchiveInstanceStatus.values();
        for (ExpireArchiveInstanceStatus st : values) {
            if (st.v.equals(value)) {
                return st;
            }
        }
        return NULL;
    }

    /**
     * Null short-circuits before toString; 4 becomes "4" and resolves to SUCCEED.
     */
    public static ExpireArchiveInstanceStatus of(Integer status) {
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
    
    /**
     * A null or empty list yields false before contains is called; otherwise contains relies on
     * enum identity, so NULL.in(list) is true only if the list holds NULL.
     */
    public boolean in(List<ExpireArchiveInstanceStatus> statusList) {
        if (CollectionUtils.isEmpty(statusList)) {
            return false;
        }
        return statusList.contains(this);
    }
    
    ExpireArchiveInstanceStatus(String value, String label) {
        this.v = value;
        this.l = label;
    }
    
    public static Map<String, String> toMap(){
        Map<String,String>map=new HashMap<>();
        ExpireArchiveInstanceStatus[] values = ExpireArchiveInstanceStatus.values();
        for (ExpireArchiveInstanceStatus t: values) {
            map.put(t.getV(),t.getL());
        }
        //移除null
        map.remove(NULL.getV());
        return map;
    }
}
