/*
 * Lists the modes a rule engine can be in, each with a code string and a display description, and
 * resolves stored codes back to constants.
 */
package com.lanrilor.iiot.apps.aggregation.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 规则引擎模式
 */
public enum EnumRuleEngineMode {
    PENDING("PENDING", "待配置"),
    LOW_CODE("LOW_CODE", "画布"),
    HIGH_CODE("HIGH_CODE", "高码");

    private final String code;
    private final String desc;

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    EnumRuleEngineMode(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Compares the code exactly and case-sensitively. Null or any unmatched code, such as
     * "low_code", yields PENDING rather than an error.
     */
    public static EnumRuleEngineMode of(String code) {
        if (code != null) {
            for (EnumRuleEngineMode value : EnumRuleEngineMode.values()) {
                if (value.code.equals(code)) {
                    return value;
                }
            }
        }
        return EnumRuleEngineMode.PENDING;
    }

    /**
     * Builds a code-to-description map in declaration order, since LinkedHashMap keeps insertion
     * order. A new map is made on each call.
     */
    public static Map<String, String> toMap() {
        Map<String, String> map = new LinkedHashMap<>();
        for (EnumRuleEngineMode value : EnumRuleEngineMode.values()) {
            map.put(value.getCode(), value.getDesc());
        }
        return map;
    }
}
