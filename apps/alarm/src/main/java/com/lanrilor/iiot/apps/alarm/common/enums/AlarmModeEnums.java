/*
 * Maps alarm mode codes "0" and "1" to display labels and back. Unmatched input falls back to
 * ALARM_MODE_ONCE in both directions.
 */
package com.lanrilor.iiot.apps.alarm.common.enums;

/**
 * @Description 报警方式枚举类
 * @ClassName AlarmModeEnums
 **/
public enum  AlarmModeEnums {
    ALARM_MODE_ONCE("0", "仅报警一次"),
    ALARM_MODE_CONTINUE("1", "持续报警"),
    ;
    // 成员变量
    private String value;
    private String label;
    // 构造方法
    AlarmModeEnums(String value, String label) {
        this.value = value;
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }
    public static String getValueByLabel(Object label) {
        for (AlarmModeEnums alarmTypeEnums : AlarmModeEnums.values()) {
            if (alarmTypeEnums.getLabel().equals(label)) {
                return alarmTypeEnums.getValue();
            }
        }
        // For example, an unknown or null label yields "0".
        return ALARM_MODE_ONCE.value;
    }
    public static String getLabelByValue(Object value) {
        for (AlarmModeEnums alarmTypeEnums : AlarmModeEnums.values()) {
            // The comparison is String.equals, so an Integer 1 does not match "1" and the once
            // label is returned.
            if (alarmTypeEnums.getValue().equals(value)) {
                return alarmTypeEnums.getLabel();
            }
        }
        return ALARM_MODE_ONCE.label;
    }
}
