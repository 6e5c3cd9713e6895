/*
 * Maps integer codes to data destination kinds. Null or unmatched codes give NULL, whose code is
 * 9999 and label "UNKNOWN".
 */
package com.lanrilor.iiot.apps.storemanagement.common;

import java.util.Objects;

public enum DataSinkType {

    MINIO(2000, "MINIO"),

    NULL(9999, "UNKNOWN"),
    ;

    /**
     * A linear scan compares codes with Integer.equals: 2000 gives MINIO, and any other value or
     * null gives NULL.
     */
    public static DataSinkType of(Integer type) {
        if (Objects.isNull(type)) return NULL;
        DataSinkType[] values = DataSinkType.values();
        for (DataSinkType t : values) {
            if (t.v.equals(type)) {
                return t;
            }
        }
        return NULL;
    }

    // value
    private final Integer v;

    // label
    private final String l;

    public Integer getV() {
        return v;
    }

    public String getL() {
        return l;
    }

    DataSinkType(Integer value, String label) {
        this.v = value;
        this.l = label;
    }

}
