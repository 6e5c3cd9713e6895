/*
 * Enumerates bind match rules as an integer code plus a label. of() turns a code into a constant
 * and returns NULL for a null or unknown code, for example of(4) gives NULL, so callers never get
 * a Java null back.
 */
package com.lanrilor.iiot.apps.edgeproject.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 绑定匹配规则
 */
public enum BindMatchRule {
    PREFIX_MATCH(1, "前缀匹配"),
    POSTFIX_MATCH(2, "后缀匹配"),
    ALL_MATCH(3, "全匹配"),
    NULL(999,"未知");
    private final Integer value;
    private final String label;


    public static BindMatchRule of(Integer type) {
        if (Objects.isNull(type)) {
            return NULL;
        } else {
            BindMatchRule[] values = BindMatchRule.values();
            for (BindMatchRule t : values) {
                // equals compares the Integer values, so a boxed 2 from any source matches
                // POSTFIX_MATCH.
                if (t.value.equals(type)) {
                    return t;
                }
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


    public static Map<String,String> toLMap(){
        HashMap<String, String> map = new HashMap<>();
        for (BindMatchRule value : BindMatchRule.values()) {
            map.put(value.getV().toString(),value.getL());
        }
        // The NULL entry's key "999" is removed, which leaves only "1", "2" and "3" with their
        // labels.
        map.remove(NULL.getV().toString());
        return map;
    }


}
