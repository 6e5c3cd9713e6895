/*
 * Lists the rules for matching a device mark when binding properties (prefix 1, postfix 2, full
 * 3), with NULL (999) for unknown codes.
 */
package com.lanrilor.iiot.apps.edgeproject.common.iotservice;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public enum BindMatchRule {
    PREFIX_MATCH(1, "前缀匹配"),
    POSTFIX_MATCH(2, "后缀匹配"),
    ALL_MATCH(3, "全匹配"),

    NULL(999,"未知");
    ;

    private final Integer v;
    private final String l;

    /**
     * A null code, or an unmatched one such as 4, returns NULL.
     */
    public static BindMatchRule of(Integer type) {
        if (Objects.isNull(type)) {
            return NULL;
        }
        BindMatchRule[] values = BindMatchRule.values();
        for (BindMatchRule t : values) {
            if (t.v.equals(type)) {
                return t;
            }
        }
        return NULL;
    }

    public Integer getV() {
        return v;
    }

    public String getL() {
        return l;
    }

    BindMatchRule(Integer value, String label) {
        this.v = value;
        this.l = label;
    }

    /**
     * Builds a map from code string to label, e.g. key "1" to the prefix label; the NULL entry is
     * added in the loop and then removed, so only keys "1" to "3" remain.
     */
    public static Map<String,String> toLMap() {
        HashMap<String, String> map = new HashMap<>();
        for (BindMatchRule value : BindMatchRule.values()) {
            map.put(value.getV().toString(), value.getL());
        }
        map.remove(NULL.getV().toString());
        return map;
    }
}
