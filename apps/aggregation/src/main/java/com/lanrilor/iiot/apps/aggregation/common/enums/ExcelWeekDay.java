/*
 * Numbers the days of the week from 1 for Monday through 7 for Sunday, with lookups between number
 * and sheet label.
 */
package com.lanrilor.iiot.apps.aggregation.common.enums;

public enum ExcelWeekDay {

    WEEK_DAY_1(1, "周一"),
    WEEK_DAY_2(2, "周二"),
    WEEK_DAY_3(3, "周三"),
    WEEK_DAY_4(4, "周四"),
    WEEK_DAY_5(5, "周五"),
    WEEK_DAY_6(6, "周六"),
    WEEK_DAY_7(7, "周日");

    private Integer value;

    private String label;

    private ExcelWeekDay() {
    }

    private ExcelWeekDay(Integer value, String label) {
        this.value = value;
        this.label = label;
    }

    public Integer getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns null for an unknown label, unlike the String lookups that return an empty string.
     * Callers that unbox to int must check for null first.
     */
    public static Integer getValueByLabel(String label) {
        for (ExcelWeekDay item : ExcelWeekDay.values()) {
            if (item.getLabel().equals(label)) {
                return item.getValue();
            }
        }
        return null;
    }

    /**
     * Integer.equals matches only an Integer of the same value, so a Long 3 or the String "3"
     * finds nothing and returns an empty string.
     */
    public static String getLabelByValue(Object value) {
        for (ExcelWeekDay item : ExcelWeekDay.values()) {
            if (item.getValue().equals(value)) {
                return item.getLabel();
            }
        }
        return "";
    }
}
