/*
 * Enumerates the stages a restore record can end in, each with an integer code and a Chinese
 * display label; of maps a stored code back to a constant.
 */
package com.lanrilor.iiot.apps.archive.common;

import java.util.Objects;

/**
 * 数据恢复记录状态
 *
 */
public enum RestoreRecordStatus {

    PENDING(0, "待处理"),DOWNLOAD_FAILED(1, "下载失败"),DECOMPRESSION_FAILED(2, "解压失败"),COUNT_FAILED(3, "统数失败"),
    IMPORT_FAILED(4, "导数失败"),SUCCEED(5, "成功"),
    NULL(999, "未知");

    private final Integer value;
    private final String label;

    /**
     * Codes differ from ArchiveRecordStatus: here of(5) gives SUCCEED, while 5 there is
     * CLEAN_FAILED; of(6) or null gives NULL.
     */
    public static RestoreRecordStatus of(Integer status){
        if(Objects.isNull(status)){
            return NULL;
        }
        RestoreRecordStatus[] values = RestoreRecordStatus.values();
        for(RestoreRecordStatus st : values){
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

    private RestoreRecordStatus(Integer value, String label) {
        this.value = value;
        this.label = label;
    }
}
