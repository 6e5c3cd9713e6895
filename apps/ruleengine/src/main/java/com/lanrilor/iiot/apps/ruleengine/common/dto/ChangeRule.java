package com.lanrilor.iiot.apps.ruleengine.common.dto;

/**
 * 变更节点的一条规则
 */
public class ChangeRule {
    /**
     * Each value field has a sibling *Type field: property/propertyType, from/fromType and
     * to/toType.
     */
    private String type;
    private String property;
    private String propertyType;
    /**
     * Unlike to, which is a String, from is held as a plain Object, so it may carry a non-text
     * value as given.
     */
    private Object from;
    private String fromType;
    private String to;
    private String toType;
    private boolean deepCopy;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(String propertyType) {
        this.propertyType = propertyType;
    }

    public Object getFrom() {
        return from;
    }

    public void setFrom(Object from) {
        this.from = from;
    }

    public String getFromType() {
        return fromType;
    }

    public void setFromType(String fromType) {
        this.fromType = fromType;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getToType() {
        return toType;
    }

    public void setToType(String toType) {
        this.toType = toType;
    }

    /**
     * deepCopy can only be written through this class; there is no getter for it here.
     */
    public void setDeepCopy(boolean deepCopy) {
        this.deepCopy = deepCopy;
    }
}
