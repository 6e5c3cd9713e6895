/*
 * Enumerates the downsampling intervals and a standard mode, each with a code string and a display
 * label. Codes are resolved by a lookup that never returns null.
 */
package com.lanrilor.iiot.apps.thing.common;

import java.util.Objects;

public enum FrequencyReductionType {
    ONE_MINUTES("1m", "1分钟"),
    FIVE_MINUTES("5m", "5分钟"),
    TEN_MINUTES("10m", "10分钟"),
    ONE_HOURS("1h", "1小时"),
    STANDARD("standard", "标准"),

    NULL("", "未知策略");

    private final String type;
    private final String label;

    private FrequencyReductionType(String type, String label) {
        this.type = type;
        this.label = label;
    }

    /**
     * Uses an exact, case-sensitive match on the code, so null or unknown codes give NULL.
     */
    public static FrequencyReductionType of(String type){
        if (Objects.isNull(type)) {
            return NULL;
        }
        for (FrequencyReductionType t : FrequencyReductionType.values()) {
            if (t.type.equals(type)) {
                return t;
            }
        }
        return NULL;
    }

    public String getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }
}
