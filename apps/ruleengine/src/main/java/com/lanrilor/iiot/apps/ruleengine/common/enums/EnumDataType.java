/*
 * Value types a rule node setting can carry, either literals such as text, number, boolean, JSON,
 * binary or timestamp, or references into the global, flow, environment, message or instance
 * scopes.
 */
package com.lanrilor.iiot.apps.ruleengine.common.enums;

public enum EnumDataType {
    GLOBAL_SHARED_VAR("global","全局共享变量引用"),
    FLOW_SHARED_VAR("flow","流程共享变量引用"),
    TEXT("str","文本"),
    NUMBER("num","数字"),
    BOOLEAN("bool","布尔值"),
    JSON("json","JSON"),
    BINARY("bin","二进制流"),
    DATE("date","时间戳"),
    ENV_SHARED_VAR("env","环境变量引用"),
    MSG("msg","消息变量引用"),
    INST_SHARED_VAR("inst","实例共享变量引用");

    private final String code;
    private final String desc;

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    EnumDataType(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Matching ignores case, so "NUM" and "num" both give NUMBER; null or an unknown code falls
     * back to TEXT, never null.
     */
    public static EnumDataType of(String code) {
        if (code != null) {
            for (EnumDataType nStatus : EnumDataType.values()) {
                if (nStatus.code.equalsIgnoreCase(code)) {
                    return nStatus;
                }
            }
        }
        return TEXT;
    }
}
