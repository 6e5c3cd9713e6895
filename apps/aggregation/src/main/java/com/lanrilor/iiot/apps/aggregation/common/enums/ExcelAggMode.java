/*
 * Lists aggregation storage modes, each pairing a stored value with the label shown in the Excel
 * sheet, and looks them up in both directions.
 */
package com.lanrilor.iiot.apps.aggregation.common.enums;

import org.apache.commons.lang3.StringUtils;

public enum ExcelAggMode {
    AGG_MODE_SEQUENCE("sequence", "时序存储"),
    AGG_MODE_STRUCT("struct", "结构化存储");

    private String value;

    private String label;

    private ExcelAggMode() {
    }

    private ExcelAggMode(String value, String label) {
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
     * Returns an empty string for a null or empty label, and also for any label that matches no
     * constant, so the result cannot tell a blank cell from an unknown one. For example, "时序存储"
     * maps to "sequence".
     */
    public static String getValueByLabel(Object label) {

        if (label == null || StringUtils.isEmpty(label.toString())) {
            return "";
        }

        for (ExcelAggMode item : ExcelAggMode.values()) {
            if (item.getLabel().equals(label)) {
                return item.getValue();
            }
        }
        return "";
    }

    /**
     * No null guard is needed, because the constant's value is the receiver of equals. Null or
     * unknown input returns an empty string.
     */
    public static String getLabelByValue(Object value) {
        for (ExcelAggMode item : ExcelAggMode.values()) {
            if (item.getValue().equals(value)) {
                return item.getLabel();
            }
        }
        return "";
    }
}
