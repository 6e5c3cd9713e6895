/*
 * Maps the export yes/no flag between Boolean values and display labels. Both lookups fall back to
 * EXPORT_FALSE's value or label.
 */
package com.lanrilor.iiot.apps.alarm.common.enums;

/**
 * @Description 导出是否枚举类
 * @ClassName ExportBooleanEnums
 **/
public enum  ExportBooleanEnums {
    EXPORT_TRUE(Boolean.TRUE, "是"),
    EXPORT_FALSE(Boolean.FALSE, "否"),
    ;
    // 成员变量
    private Boolean value;
    private String label;
    // 构造方法
    ExportBooleanEnums(Boolean value, String label) {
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
        for (ExportBooleanEnums alarmTypeEnums : ExportBooleanEnums.values()) {
            if (alarmTypeEnums.getLabel().equals(label)) {
                return alarmTypeEnums.getValue();
            }
        }
        // An unknown or null label reads as FALSE.
        return EXPORT_FALSE.value;
    }

    public static String getLabelByValue(Object value) {
        for (ExportBooleanEnums alarmTypeEnums : ExportBooleanEnums.values()) {
            // Boolean.equals needs a Boolean, so the string "true" matches nothing and the "否"
            // label is returned.
            if (alarmTypeEnums.getValue().equals(value)) {
                return alarmTypeEnums.getLabel();
            }
        }
        return EXPORT_FALSE.label;
    }
}
