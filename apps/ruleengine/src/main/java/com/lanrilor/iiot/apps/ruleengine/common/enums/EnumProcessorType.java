/*
 * Kinds of websocket processing requests, subscribe or unsubscribe for rule engine nodes, with
 * UNKNOWN as the result of a failed lookup.
 */
package com.lanrilor.iiot.apps.ruleengine.common.enums;

public enum EnumProcessorType {
    UNKNOWN("UNKNOWN","未知"),
    RULE_ENGINE_NODE_SUBSCRIBE("ruleenginenodesubscribe","规则引擎节点订阅"),
    RULE_ENGINE_NODE_UNSUBSCRIBE("ruleenginenodeunsubscribe","规则引擎节点取消订阅");


    private final String code;
    private final String desc;

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    EnumProcessorType(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Codes are all lowercase and matching is case-sensitive, so "ruleenginenodesubscribe" matches
     * but "RuleEngineNodeSubscribe" gives UNKNOWN, as does null.
     */
    public static EnumProcessorType of(String code) {
        if (code != null) {
            for (EnumProcessorType enumInstance : EnumProcessorType.values()) {
                if (enumInstance.code.equals(code)) {
                    return enumInstance;
                }
            }
        }
        return UNKNOWN;
    }
}
