/*
 * Lists the three ways an execution time can be given: frequency, cycle or custom cron expression.
 * It also looks up between stored values and sheet labels.
 */
package com.lanrilor.iiot.apps.aggregation.common.enums;

import org.apache.commons.lang3.StringUtils;

public enum ExcelTimeRule {
    RULE_FREQUENCY("frequency", "频次"),
    RULE_CYCLE("cycle", "周期"),
    RULE_CRON("cron", "自定义Cron表达式");

    private String value;

    private String label;

    private ExcelTimeRule() {
    }

    private ExcelTimeRule(String value, String label) {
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
     * A blank or null label returns an empty string at once. Otherwise the label must match
     * exactly, and an unknown label also gives an empty string, so callers see the same result for
     * both cases.
     */
    public static String getValueByLabel(String label) {
        if (StringUtils.isBlank(label)) {
            return "";
        }
        for (ExcelTimeRule item : ExcelTimeRule.values()) {
            if (item.getLabel().equals(label)) {
                return item.getValue();
            }
        }
        return "";
    }

    /**
     * Comparison is case-sensitive, so "cron" finds its label while "CRON" yields an empty string.
     */
    public static String getLabelByValue(Object value) {
        for (ExcelTimeRule item : ExcelTimeRule.values()) {
            if (item.getValue().equals(value)) {
                return item.getLabel();
            }
        }
        return "";
    }
}
