/*
 * Kinds of subscription output, debug or status, with lookup by code and a code-to-description map
 * for listing both choices.
 */
package com.lanrilor.iiot.apps.ruleengine.common.enums;

import java.util.LinkedHashMap;
import java.util.Map;

public enum EnumSubscribeType {
    DEBUG("debug","调试信息"),
    STATUS("status","状态信息");

    private final String code;
    private final String desc;

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    EnumSubscribeType(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Exact, case-sensitive match; null or an unknown code gives DEBUG, so a misspelled "Status"
     * silently becomes a debug subscription.
     */
    public static EnumSubscribeType of(String code) {
        if (code != null) {
            for (EnumSubscribeType dataType : EnumSubscribeType.values()) {
                if (dataType.code.equals(code)) {
                    return dataType;
                }
            }
        }
        return DEBUG;
    }

    /**
     * Two entries in declaration order: debug first, then status.
     */
    public static Map<String, String> toMap(){
        Map<String, String> map = new LinkedHashMap<>();
        for (EnumSubscribeType value : EnumSubscribeType.values()) {
            map.put(value.getCode(),value.getDesc());
        }
        return map;
    }
}
