/*
 * Helpers for rule conditions: collecting the property ids a filter refers to, and comparing
 * numbers or strings by an operator symbol. getAllConditionFields converts each filter operation's
 * value into a ConditionCustom. getBoo and getCharResult each apply one comparison and report the
 * outcome as a Boolean.
 */
package com.lanrilor.iiot.apps.thing.common.poland;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class PoLandUtils {
    /**
     * 返回Filter条件中，所有的属性值(frontField)并去除重复
     *
     * @param filter
     * @return
     */
    public static List<String> getAllConditionFields(Filter filter) {
        // A null filter gives an empty list, not null.
        if (filter == null) {
            return new ArrayList<>();
        }
        List<String> result = new ArrayList();

        for (Object filterOp : filter) {
            // Entries that are not FilterOp instances, including nulls, are skipped.
            if (filterOp == null || !(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            Object value = child.getValue();
            // Serializing the value to JSON and parsing it back turns whatever shape it has, such
            // as a map, into ConditionCustom by matching field names.
            String valueStr = JSONObject.toJSONString(value);
            ConditionCustom conditionCustom = JSONObject.parseObject(valueStr, ConditionCustom.class);
            result.add(conditionCustom.property_id);

            // With property_value_type "1" both operands are property ids as well, so they are
            // collected too.
            if ("1".equals(conditionCustom.property_value_type)) {
                if (conditionCustom.lvalue != null) {
                    result.add(String.valueOf(conditionCustom.lvalue));
                }
                if (conditionCustom.rvalue != null) {
                    result.add(String.valueOf(conditionCustom.rvalue));
                }
            }
        }
        // distinct keeps first-occurrence order. For example, a condition on t1 plus a type "1"
        // condition on t1 with lvalue t2 gives [t1, t2].
        result = result.stream().distinct().collect(Collectors.toList());
        return result;
    }

    /**
     * The dead zone is added to the right-hand value for every operator, so it shifts the
     * threshold; null counts as 0. For example, > with left 12, right 10 and dead zone 3 tests 12
     * > 13 and gives false. An unknown symbol returns null, not false, so callers handle three
     * outcomes. Both values must be non-null because they are unboxed.
     */
    public static Boolean getBoo(String  symbol,Long leftValue,Long rightValue,Integer dead_zone){
        if (Objects.isNull(dead_zone)){
            dead_zone = 0;
        }
        if (">".equals(symbol)){
            if (leftValue > (rightValue + dead_zone)){
                return true;
            }else {
                return false;
            }
        }else if ( "<".equals(symbol)){
            if ( leftValue < (rightValue + dead_zone)){
                return true;
            }else {
                return false;
            }
        }else if (">=".equals(symbol)){
            if ( leftValue >= (rightValue + dead_zone)){
                return true;
            }else {
                return false;
            }
        }else if ("<=".equals(symbol)){
            if ( leftValue <= (rightValue + dead_zone)){
                return true;
            }else {
                return false;
            }
        }else if ("==".equals(symbol)){
            // The right side is a primitive long, so == compares numeric values, not Long
            // identity.
            if ( leftValue == (rightValue + dead_zone)){
                return true;
            }else {
                return false;
            }
        }else if ("!=".equals(symbol)){
            if ( leftValue != (rightValue + dead_zone)){
                return true;
            }else {
                return false;
            }
        }else {
            return null;
        }
    }
    /**
     * Same rules as the Long overload, with the dead zone widened to double.
     */
    public static Boolean getBoo(String  symbol,Double leftValue,Double rightValue,Integer dead_zone){
        if (Objects.isNull(dead_zone)){
            dead_zone = 0;
        }
        if (">".equals(symbol)){
            if (leftValue > (rightValue + dead_zone)){
                return true;
            }else {
                return false;
            }
        }else if ( "<".equals(symbol)){
            if ( leftValue < (rightValue + dead_zone)){
                return true;
            }else {
                return false;
            }
        }else if (">=".equals(symbol)){
            if ( leftValue >= (rightValue + dead_zone)){
                return true;
            }else {
                return false;
            }
        }else if ("<=".equals(symbol)){
            if ( leftValue <= (rightValue + dead_zone)){
                return true;
            }else {
                return false;
            }
        }else if ("==".equals(symbol)){
            // The right side is a primitive double, so this is a numeric comparison, not object
            // identity.
            if ( leftValue == (rightValue + dead_zone)){
                return true;
            }else {
                return false;
            }
        }else if ("!=".equals(symbol)){
            if ( leftValue != (rightValue + dead_zone)){
                return true;
            }else {
                return false;
            }
        }else {
            return null;
        }

    }
    /**
     * == and != compare whole strings. in and not_in test whether valueByDef occurs inside value:
     * value "abc", valueByDef "b" and in give true. Unknown operators give false, unlike getBoo's
     * null. value must be non-null.
     */
    public static Boolean getCharResult(String operator, String value,String valueByDef){
        if ("==".equals(operator)){
            if (value.equals(valueByDef)){
                return true;
            }else {
                return false;
            }
        } else   if ("!=".equals(operator)){
            if (!value.equals(valueByDef)){
                return true;
            }else {
                return false;
            }
        }else  if ("in".equals(operator)){
            if (value.contains(valueByDef)){
                return true;
            }else {
                return false;
            }
        }else  if ("not_in".equals(operator)){
            if (!value.contains(valueByDef)){
                return true;
            }else {
                return false;
            }
        }
        return  false;

    }
}
