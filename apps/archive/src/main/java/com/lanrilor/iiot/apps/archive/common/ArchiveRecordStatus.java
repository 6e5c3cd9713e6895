/*
 * Lists the states of an archive record as integer codes with Chinese labels: pending (0), failure
 * at counting, exporting, compressing, uploading or cleaning (1 to 5), succeeded (6) and running
 * (7). The static of method maps a stored code back to its constant.
 */
package com.lanrilor.iiot.apps.archive.common;

import java.util.Objects;

public enum ArchiveRecordStatus
{
    PENDING(0, "待执行"),
    COUNT_FAILED(1, "统数失败"),
    EXPORT_FAILED(2, "导数失败"),
    COMPRESS_FAILED(3, "压缩失败"),
    UPLOAD_FAILED(4, "上传失败"),
    CLEAN_FAILED(5, "清数失败"),
    SUCCEED(6, "成功"),
    RUNNING(7, "执行中"),

    NULL(999, "未知"),
    ;

    private final Integer v;
    private final String l;

    /**
     * A null code or a code with no match returns NULL (999) rather than throwing. For example,
     * of(8) returns NULL.
     */
    public static ArchiveRecordStatus of(Integer status) {
        if (Objects.isNull(status)){
            return NULL;
        }
        ArchiveRecordStatus[] values = ArchiveRecordStatus.values();
        for (ArchiveRecordStatus st : values) {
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
    ArchiveRecordStatus(Integer value, String label)
    {
        this.v = value;
        this.l = label;
    }

}
