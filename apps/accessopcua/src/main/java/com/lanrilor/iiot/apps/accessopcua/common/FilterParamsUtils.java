/*
 * Returns the value of the first filter operation whose field matches a given name.
 */
package com.lanrilor.iiot.apps.accessopcua.common;

import com.lanrilor.snest.engine.rule.Filter;

import org.apache.commons.lang3.StringUtils;

/**
 * 从filter中取得对应field的值
 */
public class FilterParamsUtils {

    private FilterParamsUtils() {
    }

    /**
     * 从filter中取得对应field的值
     * @param filter .
     * @param field field名称
     * @return 值
     */
    public static Object getParamsFromFilter(Filter filter, String field) {
        if (filter == null || StringUtils.isBlank(field)) {
            return null;
        }
        // Only Filter.FilterOp entries are checked and the first match wins; null means either no
        // match or a matched null value. Fields are compared via toString, so non-String field
        // objects can match.
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String fieldByFilter = child.getField().toString();
            if (field.equals(fieldByFilter)) {
                return child.getValue();
            }
        }
        return null;
    }
}
