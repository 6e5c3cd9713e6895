/*
 * Enumerates the registering device kinds SMDC (1), IO (2) and TAG (3), plus NULL (999) as the
 * fallback for unknown or null codes.
 */
package com.lanrilor.iiot.apps.edgeproject.common.iotservice;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public enum DeviceType {
    SMDC(1, "SMDC"),
    IO(2, "IO设备"),
    TAG(3, "TAG设备"),
    NULL(999,"未知");
    ;

    private final Integer v;
    private final String l;

    /**
     * Compares with Integer.equals, so code 2 yields IO, while a null argument short-circuits to
     * NULL.
     */
    public static DeviceType of(Integer type) {
        if (Objects.isNull(type)) {
            return NULL;
        }
        DeviceType[] values = DeviceType.values();
        for (DeviceType t : values) {
            if (t.v.equals(type)) {
                return t;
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

    DeviceType(Integer value, String label) {
        this.v = value;
        this.l = label;
    }

    /**
     * Returns keys "1" to "3" mapped to their labels; NULL's "999" key is dropped after the loop.
     */
    public static Map<String,String> toMap() {
        HashMap<String, String> map = new HashMap<>();
        for (DeviceType value : values()) {
            map.put(value.getV().toString(), value.getL());
        }
        map.remove(NULL.getV().toString());
        return map;
    }
}
