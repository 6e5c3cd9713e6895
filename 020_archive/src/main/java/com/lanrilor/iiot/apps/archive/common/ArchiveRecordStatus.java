/*
 * Enumerates the stages an archive record can end in, each with an integer code and a Chinese
 * display label; of maps a stored code back to a constant, and getV and getL read the pair out.
 */
package com.lanrilor.iiot.apps.archive.common;

import java.util.Objects;

/**
 * 归档记录状态
 *
 */
public enum ArchiveRecordStatus {

    PENDING(0, "待处理"),COUNT_FAILED(1, "统数失败"),EXPORT_FAILED(2, "导数失败"),COMPRESS_FAILED(3, "压缩失败"),
    UPLOAD_FAILED(4, "上传失败"),CLEAN_FAILED(5, "清数失败"),SUCCEED(6, "成功"),
    NULL(999, "未知");

    private final Integer value;
    private final String label;

    /**
     * A null or unmatched code yields NULL instead of throwing, so of(3) gives COMPRESS_FAILED and
     * of(7) gives NULL.
     */
    public static ArchiveRecordStatus of(Integer status){
        if(Objects.isNull(status)){
            return NULL;
        }
        ArchiveRecordStatus[] values = ArchiveRecordStatus.values();
        for(ArchiveRecordStatus st : values){
            // equals compares the boxed Integer by value, so codes match even outside the small
            // boxed-integer cache.
            if(st.value.equals(status)){
                return st;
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

    private ArchiveRecordStatus(Integer value, String label) {
        this.value = value;
        this.label = label;
    }
}
