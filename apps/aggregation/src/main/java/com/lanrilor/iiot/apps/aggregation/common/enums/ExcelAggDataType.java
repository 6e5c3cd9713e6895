/*
 * Lists the data type names allowed in the aggregation Excel sheet, with a check of whether a
 * value names one of them.
 */
package com.lanrilor.iiot.apps.aggregation.common.enums;

import org.apache.commons.lang3.StringUtils;

public enum ExcelAggDataType {

    AGG_DATA_TYPE_STRING("String"),
    AGG_DATA_TYPE_INTEGER("Integer"),
    AGG_DATA_TYPE_LONG("Long"),
    AGG_DATA_TYPE_DOUBLE("Double"),
    AGG_DATA_TYPE_BOOLEAN("Boolean"),
    AGG_DATA_TYPE_DATETIME("DateTime"),
    AGG_DATA_TYPE_JSON("JSON");

    private String value;

    private ExcelAggDataType() {
    }

    private ExcelAggDataType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Null or blank input counts as existing, so an empty cell passes. Otherwise the value must
     * equal a type name exactly, and case matters: "long" fails. Because String.equals matches
     * only Strings, a StringBuilder holding "Long" also fails.
     */
    public static Boolean exists(Object value) {
        if (value == null || StringUtils.isBlank(value.toString())) {
            return true;
        }

        for (ExcelAggDataType item : ExcelAggDataType.values()) {
            if (item.getValue().equals(value)) {
                return true;
            }
        }
        return false;
    }
}
