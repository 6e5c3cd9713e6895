package com.lanrilor.iiot.apps.ruleengine.common.dto;

/**
 * 分支节点的一条规则
 */
public class SwitchRule {
    private String type;
    private String value;
    private String valueType;
    /**
     * A second value with its own type, kept apart from value/valueType.
     */
    private String value2;
    private String valueType2;
    private boolean isCase;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getValue2() {
        return value2;
    }

    public void setValue2(String value2) {
        this.value2 = value2;
    }

    public String getValueType2() {
        return valueType2;
    }

    public void setValueType2(String valueType2) {
        this.valueType2 = valueType2;
    }

    /**
     * Named getIsCase rather than isCase, so bean-style mapping sees the property as isCase, the
     * same name the setter uses.
     */
    public boolean getIsCase() {
        return isCase;
    }

    public void setIsCase(boolean isCase) {
        this.isCase = isCase;
    }
}
