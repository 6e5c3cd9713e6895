/*
 * Data types for hash field values, each a short code with a Chinese description, with lookup by
 * code and a full code-to-description map.
 */
package com.lanrilor.iiot.apps.ruleengine.common.enums;

import java.util.LinkedHashMap;
import java.util.Map;

public enum EnumHashFieldDataType {
    TEXT("str","文本"),
    NUMBER("num","数字"),
    BOOLEAN("bool","布尔值"),
    JSON("json","JSON"),
    BINARY("bin","二进制"),
    ENV("env","环境变量");

    private final String code;
    private final String desc;

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    EnumHashFieldDataType(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Exact, case-sensitive match; null or an unknown code falls back to TEXT, so "JSON" in
     * capitals gives TEXT, not JSON.
     */
    public static EnumHashFieldDataType of(String code) {
        if (code != null) {
            for (EnumHashFieldDataType dataType : EnumHashFieldDataType.values()) {
                if (dataType.code.equals(code)) {
                    return dataType;
                }
            }
        }
        return TEXT;
    }

    /**
     * Unlike EnumNodeType.toMap, this removes nothing: all six entries from str to env appear in
     * declaration order.
     */
    public static Map<String, String> toMap(){
        Map<String, String> map = new LinkedHashMap<>();
        for (EnumHashFieldDataType value : EnumHashFieldDataType.values()) {
            map.put(value.getCode(),value.getDesc());
        }
        return map;
    }
}
