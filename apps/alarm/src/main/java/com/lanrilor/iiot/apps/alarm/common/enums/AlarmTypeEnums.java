/*
 * Maps five alarm level codes, "0" through "4", to display labels and back. An unmatched label
 * gives an empty string, and an unmatched code gives ALARM_TYPE_GENERAL's label.
 */
package com.lanrilor.iiot.apps.alarm.common.enums;

/**
 * @Description 报警等级枚举类
 * @ClassName AlarmTypeEnums
 **/
public enum AlarmTypeEnums {
    ALARM_TYPE_KEY("0", "关键"),
    ALARM_TYPE_IMPORTANT("1", "重要"),
    ALARM_TYPE_GENERAL("2", "一般"),
    ALARM_TYPE_SECONDARY("3", "次要"),
    ALARM_TYPE_TIP("4", "提示"),
    ;
    // 成员变量
    private String value;
    private String label;
    // 构造方法
    AlarmTypeEnums(String value, String label) {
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
        for (AlarmTypeEnums alarmTypeEnums : AlarmTypeEnums.values()) {
            // Exact, case-sensitive label comparison; null matches nothing.
            if (alarmTypeEnums.getLabel().equals(label)) {
                return alarmTypeEnums.getValue();
            }
        }
        return "";
    }
    public static String getLabelByValue(String value) {
        for (AlarmTypeEnums alarmTypeEnums : AlarmTypeEnums.values()) {
            if (alarmTypeEnums.getValue().equals(value)) {
                return alarmTypeEnums.getLabel();
            }
        }
        // For example, code "9" or null yields the label of level "2".
        return ALARM_TYPE_GENERAL.label;
    }
}
