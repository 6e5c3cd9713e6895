/*
 * Maps integer codes and storage-engine labels to data source kinds. Each lookup returns NULL
 * rather than a Java null for null or unmatched input.
 */
package com.lanrilor.iiot.apps.storemanagement.common;

import java.util.Objects;

public enum DataSourceType {

    TDENGINE(1000, "TDENGINE", "iiot_tdengine"),

    NULL(9999, "UNKNOWN", "UNKNOWN"),
    ;

    /**
     * A linear scan compares each code with Integer.equals. For example, 1000 gives TDENGINE,
     * while 1001 or null gives NULL.
     */
    public static DataSourceType of(Integer type) {
        if (Objects.isNull(type)) return NULL;
        DataSourceType[] values = DataSourceType.values();
        for (DataSourceType t : values) {
            if (t.v.equals(type)) {
                return t;
            }
        }
        return NULL;
    }

    /**
     * The match is exact and case-sensitive on the second label. "iiot_tdengine" gives TDENGINE;
     * "IIOT_TDENGINE" gives NULL.
     */
    public static DataSourceType ofL2(String lable2) {
        if (Objects.isNull(lable2)) return NULL;
        DataSourceType[] values = DataSourceType.values();
        for (DataSourceType t : values) {
            if (t.l2.equals(lable2)) {
                return t;
            }
        }
        return NULL;
    }

    // value
    private final Integer v;

    // label1
    private final String l1;

    // label2
    private final String l2;

    public Integer getV() {
        return v;
    }

    public String getL1() {
        return l1;
    }

    public String getL2() {
        return l2;
    }

    DataSourceType(Integer value, String label1, String label2) {
        this.v = value;
        this.l1 = label1;
        this.l2 = label2;
    }


}
