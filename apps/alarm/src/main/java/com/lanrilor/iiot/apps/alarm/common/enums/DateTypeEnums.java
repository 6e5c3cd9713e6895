/*
 * Maps interval unit codes second, minute, hour and day to display labels and back; both lookups
 * return an empty string when nothing matches.
 */
package com.lanrilor.iiot.apps.alarm.common.enums;

/**
 * @Description 报警间隔时间单位枚举类
 * @ClassName DateTypeEnums
 **/
public enum  DateTypeEnums {
    DATE_TYPE_SECOND("second", "秒"),
    DATE_TYPE_MINUTE("minute", "分钟"),
    DATE_TYPE_HOUR("hour", "小时"),
    DATE_TYPE_day("day", "天"),
    ;
    // 成员变量
    private String value;
    private String label;
    // 构造方法
    DateTypeEnums(String value, String label) {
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
        for (DateTypeEnums alarmTypeEnums : DateTypeEnums.values()) {
            // The label is compared with equals, so null or any text not among the four labels
            // gives "".
            if (alarmTypeEnums.getLabel().equals(label)) {
                return alarmTypeEnums.getValue();
            }
        }
        return "";
    }
    public static String getLabelByValue(Object value) {
        for (DateTypeEnums alarmTypeEnums : DateTypeEnums.values()) {
            // The comparison is case-sensitive: "Second" or "seconds" yields "".
            if (alarmTypeEnums.getValue().equals(value)) {
                return alarmTypeEnums.getLabel();
            }
        }
        return "";
    }
}
