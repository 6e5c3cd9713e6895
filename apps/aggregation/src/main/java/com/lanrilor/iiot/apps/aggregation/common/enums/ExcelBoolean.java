/*
 * Maps Boolean values to the yes/no labels used in the Excel sheet, and maps those labels back.
 */
package com.lanrilor.iiot.apps.aggregation.common.enums;

public enum ExcelBoolean {
    EXCEL_TRUE(true, "是"),
    EXCEL_FALSE(false, "否");

    private Boolean value;

    private String label;

    private ExcelBoolean() {
    }

    private ExcelBoolean(Boolean value, String label) {
        this.value = value;
        this.label = label;
    }

    /**
     * Any value other than Boolean true gets the false label, including null and the String
     * "true", because Boolean.equals matches only Boolean objects.
     */
    public static String getLabel(Object value) {
        for (ExcelBoolean item : ExcelBoolean.values()) {
            if (item.value.equals(value)) {
                return item.label;
            }
        }
        return EXCEL_FALSE.label;
    }

    /**
     * An unmatched label gives null rather than false, so the caller can tell an unknown cell from
     * an explicit no.
     */
    public static Boolean getValue(String label) {
        for (ExcelBoolean item : ExcelBoolean.values()) {
            if (item.label.equals(label)) {
                return item.value;
            }
        }
        return null;
    }
}
