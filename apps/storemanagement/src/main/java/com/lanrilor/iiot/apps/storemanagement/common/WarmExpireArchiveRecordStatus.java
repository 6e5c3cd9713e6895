/*
 * Tracks a warm archive batch through statuses where each failure is tied to one step: count,
 * export, compress, upload and clean, codes "2" through "6" in that order, with "7" for success.
 * Lookups by string or Integer code return NULL for null or unknown input. toMap gives the
 * code-to-label map without NULL.
 */
package com.lanrilor.iiot.apps.storemanagement.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 数据归档的批次状态枚举类
 *
 */
public enum WarmExpireArchiveRecordStatus {
    PENDING ("0", "待执行"),
    RUNNING("1", "执行中"),
    COUNT_FAILED("2", "统数失败"),
    EXPORT_FAILED("3", "导数失败"),
    COMPRESS_FAILED("4", "压缩失败"),
    UPLOAD_FAILED("5", "上传失败"),
    CLEAN_FAILED("6", "清数失败"),
    SUCCEED("7", "成功"),
    NULL("999", "未知")
    ;
    
    private final String v;
    private final String l;
    
    /**
     * Linear scan with equals: "5" returns UPLOAD_FAILED, while "10" matches no constant and
     * returns NULL.
     */
    public static WarmExpireArchiveRecordStatus of(String value) {
        if (Objects.isNull(value)) {
            return NULL;
        }
        WarmExpireArchiveRecordStatus[] values = WarmExpireArchiveRecordStatus.values();
        for (WarmExpireArchiveRecordStatus st : values) {
            if (st.v.equals(value)) {
                return st;
            }
        }
        return NULL;
    }

    /**
     * Null returns early; otherwise 6 becomes "6" and resolves to CLEAN_FAILED.
     */
    public static WarmExpireArchiveRecordStatus of(Integer status) {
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
    WarmExpireArchiveRecordStatus(String value, String label) {
        this.v = value;
        this.l = label;
    }
    
    public static Map<String, String> toMap(){
        Map<String,String>map=new HashMap<>();
        WarmExpireArchiveRecordStatus[] values = WarmExpireArchiveRecordStatus.values();
        for (WarmExpireArchiveRecordStatus t: values) {
            map.put(t.getV(),t.getL());
        }
        //移除null
        map.remove(NULL.getV());
        return map;
    }
}
