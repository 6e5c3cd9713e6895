/*
 * Maps a configured store name to a constant, and falls back to NULL instead of Java null.
 */
package com.lanrilor.iiot.apps.monitor.common;

import java.util.Objects;

public enum EnumStoreModel {

    TDENGINE("iiot_tdengine"),
    INFLUXDB("iiot_influxdb"),
    NULL("UNKNOWN");

    private final String v;

    /**
     * Matching is exact and case-sensitive, so a null argument and any name not listed both give
     * NULL.
     */
    public static EnumStoreModel of(String type) {
        if (Objects.isNull(type)) {
            return NULL;
        }
        for (EnumStoreModel t : EnumStoreModel.values()) {
            if (t.v.equals(type)) {
                return t;
            }
        }
        return NULL;
    }

    public String getV() {
        return v;
    }

    EnumStoreModel(String value) {
        this.v = value;
    }

}
