/*
 * Maps the stored integer codes of a warm-data archive execution record to its states: pending,
 * one failure state per step (count, export, compress, upload, clean), success, and a fallback for
 * unknown codes.
 */
package com.lanrilor.iiot.apps.storemanagement.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 点数据过期归档 执行记录状态
 **/
public enum WarmExpireArchiveRecordStatus {
    
    PENDING(0, "待执行"),
    COUNT_FAILED(1, "统数失败"),
    EXPORT_FAILED(2, "导数失败"),
    COMPRESS_FAILED(3, "压缩失败"),
    UPLOAD_FAILED(4, "上传失败"),
    CLEAN_FAILED(5, "清数失败"),
    SUCCEED(6, "成功"),
    NULL(999, "未知"),
   
    ;
    
    private final Integer v;
    private final String l;
    
    /**
     * Returns the constant whose code equals status, so 3 gives COMPRESS_FAILED; a null or
     * unmatched code gives NULL.
     */
    public static WarmExpireArchiveRecordStatus of(Integer status) {
        if (Objects.isNull(status)) {
            return NULL;
        }
        final WarmExpireArchiveRecordStatus[] values = WarmExpireArchiveRecordStatus.values();
        for (WarmExpireArchiveRecordStatus st : values) {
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

    WarmExpireArchiveRecordStatus(Integer value, String label) {
        this.v = value;
        this.l = label;
    }

    public static Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>();
        for(WarmExpireArchiveRecordStatus value : WarmExpireArchiveRecordStatus.values()) {
            map.put(value.getV().toString(), value.getL());
        }
        map.remove(NULL.getV().toString());
        // The returned map omits NULL, leaving seven entries keyed "0" to "6".
        return map;
    }
}
