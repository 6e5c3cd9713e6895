/*
 * Comparison operators a gate rule can apply, each stored as a short lowercase code with a Chinese
 * description.
 */
package com.lanrilor.iiot.apps.ruleengine.common.enums;

public enum EnumGateRuleType {
    UNKNOWN("UNKNOWN","未知"),
    EQ("eq","等于"),
    NEQ("neq","不等于"),
    LT("lt","小于"),
    LTE("lte","小于等于"),
    GT("gt","大于"),
    GTE("gte","大于等于"),
    BTWN("btwn","在两个值之间"),
    CONT("cont","包含"),
    REGEX("regex","表达式"),
    TRUE("true","为TRUE"),
    FALSE("false","为false"),
    NULL("null","为null"),
    NNULL("nnull","不为null");

    private final String code;
    private final String desc;

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    EnumGateRuleType(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Matching is exact and case-sensitive: "eq" gives EQ but "EQ" gives UNKNOWN. Null or any
     * unlisted code also gives UNKNOWN, so callers must handle that constant instead of null.
     */
    public static EnumGateRuleType of(String code) {
        if (code != null) {
            for (EnumGateRuleType flowStatus : EnumGateRuleType.values()) {
                if (flowStatus.code.equals(code)) {
                    return flowStatus;
                }
            }
        }
        return UNKNOWN;
    }
}
