/*
 * Maps integer codes to bind match rules (prefix, postfix, full) with Chinese labels, and back
 * again. of turns a stored code into a constant and falls back to NULL. toLMap builds
 * code-to-label options for the real rules only.
 */
package com.lanrilor.iiot.apps.thing.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public enum BindMatchRule {
    /**
     * 前缀匹配
     */
    PREFIX_MATCH(1, "前缀匹配"),
    /**
     * 后缀匹配
     */
    POSTFIX_MATCH(2, "后缀匹配"),
    /**
     * 全匹配
     */
    ALL_MATCH(3, "全匹配"),
    /**
     * 未知
     */
    NULL(999, "未知");

    private final Integer value;
    private final String label;

    /**
     * Null or unmatched codes return NULL, never null; e.g. of(2) gives POSTFIX_MATCH and of(5)
     * gives NULL.
     */
    public static BindMatchRule of(Integer type) {
        if (Objects.isNull(type)) {
            return BindMatchRule.NULL;
        }
        BindMatchRule[] values = BindMatchRule.values();
        for (BindMatchRule t : values) {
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

    BindMatchRule(Integer value, String label) {
        this.value = value;
        this.label = label;
    }

    public static Map<String, String> toLMap() {
        HashMap<String, String> map = new HashMap<>();
        for (BindMatchRule value : BindMatchRule.values()) {
            map.put(value.getV().toString(), value.getL());
        }
        // Drops the 999 NULL entry, leaving keys "1" to "3".
        map.remove(NULL.getV().toString());
        return map;
    }
}
