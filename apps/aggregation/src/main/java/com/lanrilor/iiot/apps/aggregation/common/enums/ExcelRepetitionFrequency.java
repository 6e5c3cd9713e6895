/*
 * Lists the repetition units day, week and month, each with its sheet label, and looks up one from
 * the other.
 */
package com.lanrilor.iiot.apps.aggregation.common.enums;

public enum ExcelRepetitionFrequency {
    UNIT_DAY("day", "每天"),
    UNIT_WEEK("week", "每周"),
    /**
     * Code that refers to this constant must use its lowercase name, unit_month.
     */
    unit_month("month", "每月");

    private String value;

    private String label;

    private ExcelRepetitionFrequency() {
    }

    private ExcelRepetitionFrequency(String value, String label) {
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
     * Matches the label exactly. An unknown or null label returns an empty string.
     */
    public static String getValueByLabel(String label) {
        for (ExcelRepetitionFrequency item : ExcelRepetitionFrequency.values()) {
            if (item.getLabel().equals(label)) {
                return item.getValue();
            }
        }
        return "";
    }

    /**
     * Returns an empty string when nothing matches, for example "year".
     */
    public static String getLabelByValue(Object value) {
        for (ExcelRepetitionFrequency item : ExcelRepetitionFrequency.values()) {
            if (item.getValue().equals(value)) {
                return item.getLabel();
            }
        }
        return "";
    }
}
