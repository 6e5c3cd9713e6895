/*
 * Returns the value of the first condition on a given field in a rule filter, or null when the
 * filter is null, the field is blank, or nothing matches.
 */
package com.lanrilor.iiot.apps.config.common;

import com.lanrilor.snest.engine.rule.Filter;

import org.apache.commons.lang3.StringUtils;

public class FilterUtils {

    /**
     * @param filter
     * @param field
     * @return java.lang.Object
     * @throws
     * @title 根据字段名，获取过滤条件中的值
     * @description
     */
    public static Object getFilterValue(Filter filter, String field) {
        if (filter != null && !StringUtils.isBlank(field)) {
            for (Object filterItem : filter) {
                // Items that are not FilterOp conditions are skipped, not searched.
                if (filterItem instanceof Filter.FilterOp) {
                    Filter.FilterOp filterOp = (Filter.FilterOp) filterItem;
                    if (field.equals(filterOp.getField())) {
                        return filterOp.getValue();
                    }
                }
            }
        }
        return null;

    }
}
