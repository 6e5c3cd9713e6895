/*
 * Finds the value of the first Filter.FilterOp whose field equals the given name, or null.
 */
package com.lanrilor.iiot.apps.accessopcua.common;

import com.lanrilor.snest.engine.rule.Filter;

import org.apache.commons.lang3.StringUtils;

public class FilterUtils {

    public static Object getFilterValue(Filter filter, String field) {
        //校验
        if (filter == null || StringUtils.isBlank(field)) {
            return null;
        }

        //提取field的值
        for (Object filterItem : filter) {
            if (!(filterItem instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp filterOp = (Filter.FilterOp) filterItem;
            // Unlike FilterParamsUtils, getField is compared with String.equals directly, so only
            // a String field with the same text matches.
            if (field.equals(filterOp.getField())) {
                return filterOp.getValue();
            }
        }
        return null;
    }
}
