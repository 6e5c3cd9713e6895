/*
 * Maps the complex-rule flag between Boolean values and display labels in both directions. An
 * unmatched label gives FALSE, and an unmatched value gives an empty string.
 */
package com.lanrilor.iiot.apps.alarm.common.enums;

/**
 * @Description 报警规则类型枚举类
 * @ClassName AlarmComplexTypeEnums
 **/
public enum  AlarmComplexTypeEnums {
    ALARM_COMPLEX_TRUE(Boolean.TRUE, "复杂规则"),
    ALARM_COMPLEX_FALSE(Boolean.FALSE, "简单规则"),
    ;
    // 成员变量
    private Boolean value;
    private String label;
    // 构造方法
    AlarmComplexTypeEnums(Boolean value, String label) {
        this.value = value;
        this.label = label;
    }

    public Boolean getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }
    public static Boolean getValueByLabel(Object label) {
        for (AlarmComplexTypeEnums alarmTypeEnums : AlarmComplexTypeEnums.values()) {
            // The match uses String.equals against each label, so null or an unknown label falls
            // through to FALSE, the simple-rule value.
            if (alarmTypeEnums.getLabel().equals(label)) {
                return alarmTypeEnums.getValue();
            }
        }
        return Boolean.FALSE;
    }
    public static String getLabelByValue(Object value) {
        for (AlarmComplexTypeEnums alarmTypeEnums : AlarmComplexTypeEnums.values()) {
            // Boolean.equals needs a Boolean argument, so the string "true" matches nothing and
            // the result is "".
            if (alarmTypeEnums.getValue().equals(value)) {
                return alarmTypeEnums.getLabel();
            }
        }
        return "";
    }
}
