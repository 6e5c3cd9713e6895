/*
 * Maps a short code string to one of a fixed set of aggregation kinds, each carrying that code and
 * a display label; looking up a code falls back to the NULL constant instead of throwing.
 */
package com.lanrilor.iiot.apps.thing.common;

import java.util.Objects;

public enum AggregationType {
    MAX("max", "最大值"),
    MIN("min", "最小值"),
    SUM("sum", "求和"),
    AVG("avg", "平均值"),
    COUNT("count", "计数"),
    DISTINCT_COUNT("discount", "去重计数"),
    SPREAD("spread", "极差"),
    MIDDLE("middle", "中值"),
    FIRST("first", "首位值"),
    LAST("last", "末位值"),
    NULL("", "未知策略");
    private final String type;
    private final String label;

    private AggregationType(String type, String label) {
        this.type = type;
        this.label = label;
    }


    /**
     * Scans every constant in declaration order with a case-sensitive match, so a null or
     * unmatched code yields NULL and callers never receive null.
     */
    public static AggregationType of(String type) {
        if (Objects.isNull(type)) {
            return NULL;
        }
        for (AggregationType t : AggregationType.values()) {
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
