/*
 * Collects the distinct property ids that a filter's conditions refer to.
 */
package com.lanrilor.iiot.apps.store.common;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class FilterUtils {
    /**
     * 查询匹配规则中所有条件字段的列表
     *
     * @param filter 过滤条件
     * @return 条件字段
     */
    public static List<String> getAllConditionFields(Filter filter) {

        if (filter == null) {
            return new ArrayList<>();
        }


        List<String> result = new ArrayList<>();

        // Walks the filter's elements, skipping null entries and anything that is not a FilterOp.
        for (Object filterOp : filter) {

            if (filterOp == null) {
                continue;
            }

            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }

            Filter.FilterOp child = (Filter.FilterOp) filterOp;

            Object value = child.getValue();
            // The value is round-tripped through JSON so whatever shape it has can be read as a
            // ConditionCustom.
            String valueStr = JSONObject.toJSONString(value);

            ConditionCustom conditionCustom = JSONObject.parseObject(valueStr, ConditionCustom.class);
            // A condition without property_id adds null to the list.
            result.add(conditionCustom.property_id);
            // When property_value_type is "1", lvalue and rvalue are collected as field names too.
            if ("1".equals(conditionCustom.property_value_type)) {
                if (conditionCustom.lvalue != null) {
                    result.add(conditionCustom.lvalue);
                }
                if (conditionCustom.rvalue != null) {
                    result.add(conditionCustom.rvalue);
                }
            }
        }
        //去重复值
        result = result.stream().distinct().collect(Collectors.toList());
        // distinct keeps first occurrences in order, e.g. conditions on p1 and p2 where the second
        // has lvalue p1 give [p1, p2].
        return result;
    }

}
