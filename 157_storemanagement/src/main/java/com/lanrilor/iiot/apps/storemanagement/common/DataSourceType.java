/*
 * Maps numeric data-source codes and storage labels onto a fixed set of store constants. NULL is
 * returned for any null or unmatched lookup, and toL2Map supplies the code-to-label2 pairs offered
 * as choices elsewhere.
 */
package com.lanrilor.iiot.apps.storemanagement.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public enum DataSourceType {
    TDENGINE(1000, "TDENGINE", "iiot_tdengine"),
    INFLUXDB(1001, "INFLUXDB", "iiot_influxdb"),
    NULL(9999, "UNKNOWN", "UNKNOWN"),
    ;
    private final Integer value;
    private final String label1;
    private final String label2;

    /**
     * Linear scan over values() using Integer.equals, so boxed codes outside the small-integer
     * cache still match: of(1001) returns INFLUXDB, while of(5) and of(null) return NULL.
     */
    public static DataSourceType of(Integer type) {
        if (Objects.isNull(type)) {
            return NULL;
        }
        DataSourceType[] values = DataSourceType.values();
        for (DataSourceType t : values) {
            if (t.value.equals(type)) {
                return t;
            }
        }
        return NULL;
    }

    /**
     * The match on label2 is exact and case-sensitive, so "iiot_influxdb" gives INFLUXDB but
     * "IIOT_INFLUXDB" gives NULL.
     */
    public static DataSourceType ofL2(String lable2) {
        if (Objects.isNull(lable2)) {
            return NULL;
        }
        DataSourceType[] values = DataSourceType.values();
        for (DataSourceType t : values) {
            if (t.label2.equals(lable2)) {
                return t;
            }
        }
        return NULL;
    }

    public Integer getV() {
        return value;
    }

    public String getL1() {
        return label1;
    }

    public String getL2() {
        return label2;
    }

    DataSourceType(Integer value, String label1, String label2) {
        this.value = value;
        this.label1 = label1;
        this.label2 = label2;
    }

    /**
     * Keys are codes as strings, e.g. "1000" to "iiot_tdengine". NULL's entry is removed after the
     * loop, so only real stores remain.
     */
    public static Map<String, String> toL2Map() {
        HashMap<String, String> map = new HashMap<>();
        DataSourceType[] values = DataSourceType.values();
        for (DataSourceType value : values) {
            map.put(value.getV().toString(), value.getL2());
        }
        map.remove(DataSourceType.NULL.getV().toString());
        return map;
    }
}
