/*
 * Lists the units for a custom execution interval, minutes and hours, with sheet-label lookups
 * both ways.
 */
package com.lanrilor.iiot.apps.aggregation.common.enums;

public enum ExcelTimeUnit {
    UNIT_M("m", "分/次"),
    UNIT_H("h", "时/次");

    private String value;

    private String label;

    private ExcelTimeUnit() {
    }

    private ExcelTimeUnit(String value, String label) {
        this.value = value;
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Matches exactly, so "分/次" gives "m". An unknown or null label gives an empty string.
     */
    public static String getValueByLabel(String label) {
        for (ExcelTimeUnit item : ExcelTimeUnit.values()) {
            if (item.getLabel().equals(label)) {
                return item.getValue();
            }
        }
        return "";
    }

    /**
     * A non-String value such as the Character 'm' matches nothing, because String.equals requires
     * a String.
     */
    public static String getLabelByValue(Object value) {
        for (ExcelTimeUnit item : ExcelTimeUnit.values()) {
            if (item.getValue().equals(value)) {
                return item.getLabel();
            }
        }
        return "";
    }
}
