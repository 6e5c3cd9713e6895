/*
 * Maps integer device-type codes to constants with display labels; of() looks a code up and
 * toMap() builds a code-to-label table, with null or unmatched codes resolving to UNKNOWN, which
 * toMap() leaves out.
 */
package com.lanrilor.iiot.apps.thing.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public enum DeviceType {

    SMDC(1, "SMDC"),

    IO(2, "IO设备"),

    TAG(3, "TAG设备"),

    UNKNOWN(999, "未知");

    private final Integer v;

    private final String l;

    public static DeviceType of(Integer type) {
        if (Objects.isNull(type)) {
            return UNKNOWN;
        }
        DeviceType[] values = DeviceType.values();
        for (DeviceType t : values) {
            // Compares with equals rather than ==, so any boxed Integer of equal value matches,
            // e.g. of(3) yields TAG.
            if (t.v.equals(type)) {
                return t;
            }
        }
        return UNKNOWN;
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

    public static Map<String, String> toMap() {
        HashMap<String, String> map = new HashMap<>();
        for(DeviceType value : DeviceType.values()) {
            map.put(value.getV().toString(), value.getL());
        }

        // Keys are decimal strings, so "999" is dropped here and only the three known types
        // remain, in no guaranteed order since this is a HashMap.
        map.remove(UNKNOWN.getV().toString());
        return map;
    }
}
