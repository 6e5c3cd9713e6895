/*
 * Lists runtime states, each with a code and a display description. of resolves a code to a state,
 * and toMap lists the states that can be picked.
 */
package com.lanrilor.iiot.apps.aggregation.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 运行状态
 */
public enum EnumRuntimeStatus {
    UNKNOWN("UNKNOWN", "未知"),
    /**
     * From here on the codes are lowercase, while UNKNOWN's code is uppercase. of compares
     * exactly, so "PENDING" resolves to UNKNOWN, not to this constant.
     */
    PENDING("pending", "未运行"),
    EXECUTING("executing", "运行中"),
    STOPPED("stopped", "已停用"),
    END("end", "已结束");


    private final String code;
    private final String desc;

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    EnumRuntimeStatus(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Null or unmatched input falls back to UNKNOWN.
     */
    public static EnumRuntimeStatus of(String code) {
        if (code != null) {
            for (EnumRuntimeStatus value : EnumRuntimeStatus.values()) {
                if (value.code.equals(code)) {
                    return value;
                }
            }
        }
        return EnumRuntimeStatus.UNKNOWN;
    }

    public static Map<String, String> toMap() {
        Map<String, String> map = new LinkedHashMap<>();
        for (EnumRuntimeStatus value : EnumRuntimeStatus.values()) {
            map.put(value.getCode(), value.getDesc());
        }
        // UNKNOWN is removed after the loop, so the map holds only the four real states, in
        // declaration order.
        map.remove(EnumRuntimeStatus.UNKNOWN.getCode());
        return map;
    }
}
