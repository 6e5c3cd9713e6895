package com.lanrilor.iiot.apps.archive.common;

import java.util.Objects;

public enum RestoreRecordStatus
{
    PENDING(0, "待执行"),
    DOWNLOAD_FAILED(1, "下载失败"),
    DECOMPRESSION_FAILED(2, "解压失败"),
    COUNT_FAILED(3, "统数失败"),
    IMPORT_FAILED(4, "导数失败"),
    SUCCEED(5, "成功"),
    RUNNING(6, "执行中"),

    NULL(999, "未知"),
    ;

    private final Integer v;
    private final String l;

    /**
     * Lists the states of a restore record as integer codes with Chinese labels: pending (0),
     * failure at downloading, decompressing, counting or importing (1 to 4), succeeded (5) and
     * running (6). Code 5 means success here but an upload failure in ArchiveRecordStatus.
     */
    public static RestoreRecordStatus of(Integer status) {
        if (Objects.isNull(status)){
            return NULL;
        }
        // The scan compares codes with Integer.equals. A null code returns NULL, and so does any
        // code with no match, such as 7.
        RestoreRecordStatus[] values = RestoreRecordStatus.values();
        for (RestoreRecordStatus st : values) {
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
    RestoreRecordStatus(Integer value, String label)
    {
        this.v = value;
        this.l = label;
    }

}
