/*
 * Enumerates configuration risk levels, each with a numeric code and a Chinese label, with lookup
 * by code and a code-to-label map of the three real levels.
 */
package com.lanrilor.iiot.apps.base.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public enum ConfigLevel {

    COMMON(10, "普通"),
    IMPORTANT(20, "重要"),
    DANGEROUS(30, "高危"),
    NULL(9999, "UNKNOWN"),
    ;

    private final Integer value;
    private final String label;

    /**
     * Scans the constants by code: of(20) gives IMPORTANT, while null or an unmatched code such as
     * 15 gives NULL.
     */
    public static ConfigLevel of(Integer type) {
        if (Objects.isNull(type)) return NULL;
        ConfigLevel[] values = ConfigLevel.values();
        for (ConfigLevel t : values) {
            if (t.value.equals(type)) return t;
        }
        return NULL;
    }

    public Integer getV() {
        return value;
    }

    public String getL() {
        return label;
    }

    ConfigLevel(Integer value, String label) {
        this.value = value;
        this.label = label;
    }

    public static Map<String, String> toMap() {
        HashMap<String, String> map = new HashMap<>();
        for (ConfigLevel value : values()) {
            map.put(value.getV().toString(), value.getL());
        }
        // NULL is dropped so the map holds only "10", "20" and "30".
        map.remove(ConfigLevel.NULL.getV().toString());
        return map;
    }

}
