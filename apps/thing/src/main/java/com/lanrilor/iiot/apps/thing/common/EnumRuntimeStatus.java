/*
 * Maps runtime-status code strings such as "executing" to constants with descriptions; of()
 * resolves a code and toMap() builds an ordered code-to-description table. Null or unmatched codes
 * resolve to UNKNOWN, whose code is uppercase unlike the other four.
 */
package com.lanrilor.iiot.apps.thing.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 运行状态枚举类
 */
public enum EnumRuntimeStatus {

    UNKNOWN("UNKNOWN", "未知"),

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

    public static EnumRuntimeStatus of(String code) {
        if (code == null)
            return UNKNOWN;

        for (EnumRuntimeStatus value : EnumRuntimeStatus.values()) {
            // Matching is case-sensitive, so "Executing" or "PENDING" falls through to UNKNOWN.
            if (value.code.equals(code)) {
                return value;
            }
        }
        return UNKNOWN;
    }

    public static Map<String, String> toMap() {
        // LinkedHashMap keeps declaration order, so after UNKNOWN is removed the result lists
        // pending, executing, stopped and end in that order.
        Map<String, String> map = new LinkedHashMap<>();
        for (EnumRuntimeStatus value : EnumRuntimeStatus.values()) {
            map.put(value.getCode(), value.getDesc());
        }
        //移除UNKNOWN
        map.remove(UNKNOWN.getCode());
        return map;
    }

}
