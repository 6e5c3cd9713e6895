/*
 * Enumerates device types (SMDC, IO, TAG) with integer codes and labels. of resolves a code to its
 * constant, and toMap lists code-to-label pairs for selection, with NULL standing for anything
 * unknown.
 */
package com.lanrilor.iiot.apps.thing.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 设备类型枚举
 *
 */
public enum DeviceType {
    /**
     * SMDC
     */
    SMDC(1, "SMDC"),
    /**
     * IO设备
     */
    IO(2, "IO设备"),
    /**
     * TAG设备
     */
    TAG(3, "TAG设备"),
    /**
     * 未知
     */
    NULL(999, "未知");

    private final Integer value;
    private final String label;

    /**
     * Scans the constants with equals; a null or unlisted code such as 4 yields NULL rather than
     * null.
     */
    public static DeviceType of(Integer type) {
        if (Objects.isNull(type)) {
            return DeviceType.NULL;
        }
        DeviceType[] values = DeviceType.values();
        for (DeviceType t : values) {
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

    DeviceType(Integer value, String label) {
        this.value = value;
        this.label = label;
    }

    public static Map<String, String> toMap() {
        HashMap<String, String> map = new HashMap<>();
        for (DeviceType value : DeviceType.values()) {
            map.put(value.getV().toString(), value.getL());
        }
        // The loop adds NULL like the others and this line removes it, so the map holds only keys
        // "1", "2" and "3".
        map.remove(NULL.getV().toString());
        return map;
    }
}
