package com.lanrilor.iiot.apps.tdstore.common;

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
        List<String> result = new ArrayList<>();
        if (filter == null) {
            return result;
        }
        // Entries other than FilterOp are skipped.
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Object value = ((Filter.FilterOp) filterOp).getValue();
            // The value is turned into JSON and back so any map or bean shape can be read by key.
            JSONObject condition = JSONObject.parseObject(JSONObject.toJSONString(value));
            result.add(condition.getString("property_id"));
            // With property_value_type "1", lvalue and rvalue are also collected as field names.
            if ("1".equals(condition.getString("property_value_type"))) {
                if (condition.getString("lvalue") != null) {
                    result.add(condition.getString("lvalue"));
                }
                if (condition.getString("rvalue") != null) {
                    result.add(condition.getString("rvalue"));
                }
            }
        }
        //去重复值
        return result.stream().distinct().collect(Collectors.toList());
    }
}
