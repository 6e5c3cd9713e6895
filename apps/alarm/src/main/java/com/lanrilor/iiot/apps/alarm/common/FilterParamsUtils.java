/*
 * Looks up the value that a Filter assigns to a named field.
 */
package com.lanrilor.iiot.apps.alarm.common;

import com.lanrilor.snest.engine.rule.Filter;

import org.apache.commons.lang3.StringUtils;

public class FilterParamsUtils {
    private FilterParamsUtils(){

    }

    /***
     *  从filter中提取出对应字段的参数值
     * @param filter
     * @param field
     * @return
     */
    public static Object getParamsFromFilter(Filter filter, String field){
        if(filter == null || StringUtils.isBlank(field)) return null;
        for(Object filterOp : filter){
            if(!(filterOp instanceof Filter.FilterOp)) continue;
            Filter.FilterOp child = (Filter.FilterOp)filterOp;
            String fieldByFilter = child.getField().toString();
            // The first FilterOp whose field text matches exactly wins. Null is returned for a
            // null filter, a blank field or no match, and also when the matching value is itself
            // null.
            if(field.equals(fieldByFilter)){
                return child.getValue();
            }
        }
        return null;
    }
}
