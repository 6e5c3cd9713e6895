/*
 * Finds the value that a filter compares a named field against.
 */
package com.lanrilor.iiot.apps.thing.common;

import com.lanrilor.snest.engine.rule.Filter;

import org.apache.commons.lang3.StringUtils;

public class FilterParamsUtils {
    private FilterParamsUtils() {
    }

    /**
     * 从filter中提取某个字段条件的参数
     */
    public static Object getParamsFromFilter(Filter filter, String field) {
        if (filter == null || StringUtils.isBlank(field)) {
            return null;
        }

        // Only top-level FilterOp entries are checked, matched by the string form of their field.
        // The first match's value is returned whatever its operator; no match, a null filter or a
        // blank field gives null.
        for (Object childObj : filter) {
            if (!(childObj instanceof Filter.FilterOp)) {
                continue;
            }

            Filter.FilterOp child = (Filter.FilterOp) childObj;
            String fieldByFilter = child.getField().toString();
            if (field.equals(fieldByFilter)) {
                return child.getValue();
            }
        }

        return null;
    }
}
