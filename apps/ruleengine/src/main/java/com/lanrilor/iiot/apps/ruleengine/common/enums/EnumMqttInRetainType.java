package com.lanrilor.iiot.apps.ruleengine.common.enums;

/**
 * mqtt in 节点对保留消息的处理方式
 */
public enum EnumMqttInRetainType {
    SEND("0"),
    SEND_ONLY_ONCE("1"),
    NO_SEND("2");

    /**
     * The codes are the strings "0" to "2" rather than the ordinals, so compare getType with the
     * configured text.
     */
    private final String type;

    EnumMqttInRetainType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
