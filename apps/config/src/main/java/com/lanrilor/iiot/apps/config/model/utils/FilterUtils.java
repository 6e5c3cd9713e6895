/*
 * Finds the value of a field's condition in an engine Filter by scanning its items in iteration
 * order.
 */
package com.lanrilor.iiot.apps.config.model.utils;

import com.lanrilor.snest.engine.rule.Filter;

import org.apache.commons.lang3.StringUtils;

public class FilterUtils {

    /**
     * 获取过滤条件中的值
     */
    public static Object getFilterValue(Filter filter, String field) {
        if (filter == null || StringUtils.isBlank(field)) {
            return null;
        }
        for (Object filterItem : filter) {
            // Only FilterOp items are compared; if a field appears twice, the first match wins.
            if (filterItem instanceof Filter.FilterOp) {
                Filter.FilterOp filterOp = (Filter.FilterOp) filterItem;
                if (field.equals(filterOp.getField())) {
                    return filterOp.getValue();
                }
            }
        }
        return null;
    }
}
