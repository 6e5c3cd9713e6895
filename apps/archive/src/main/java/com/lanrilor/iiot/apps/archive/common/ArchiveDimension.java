package com.lanrilor.iiot.apps.archive.common;

import java.util.Objects;

/**
 * 归档维度
 */
public enum ArchiveDimension {

    /**
     * The codes 1 and 2 are what of() matches, so each must stay unique.
     */
    DIM_BUSINESS_DATA(1, "业务数据"), DIM_DATABASE_TABLE(2, "数据库表"),
    NULL(999, "未知");

    private final Integer value;
    private final String label;

    /**
     * Returns NULL (code 999) for a null or unknown code, and never returns null.
     */
    public static ArchiveDimension of(Integer type) {
        if (Objects.isNull(type)) {
            return NULL;
        }
        for (ArchiveDimension t : ArchiveDimension.values()) {
            if (t.value.equals(type)) {
                return t;
            }
        }
        return NULL;
    }

    public Integer getV() {
        return value;
    }

    public String getL() {
        return label;
    }

    ArchiveDimension(Integer value, String label) {
        this.value = value;
        this.label = label;
    }
}
