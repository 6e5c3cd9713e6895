/*
 * Maps object-storage backends to integer codes with display labels, and of() turns a stored code
 * back into a constant by scanning values() in order.
 */
package com.lanrilor.iiot.apps.archive.common;

import java.util.Objects;

/**
 * 对象存储类型
 *
 */
public enum OSSType {

    MinIO(1, "MinIO"),AliYunOSS(2, "阿里云OSS"),AwsS3(3, "AWS S3"),NULL(999, "未知");

    private final Integer value;
    private final String label;

    /**
     * Null maps to NULL, but an unmatched code defaults to MinIO.
     */
    public static OSSType of(Integer type){
        if(Objects.isNull(type)){
            return NULL;
        }
        OSSType[] values = OSSType.values();
        for(OSSType t : values){
            // This uses equals rather than == because boxed codes outside the small Integer cache
            // would not be identical, so of(999) still finds NULL.
            if(t.value.equals(type)){
                return t;
            }
        }

        return MinIO;
    }

    public Integer getV() {
        return value;
    }

    public String getL(){
        return label;
    }

    private OSSType(Integer value, String label) {
        this.value = value;
        this.label = label;
    }
}
