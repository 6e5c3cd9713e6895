/*
 * Evaluates a condition written in Polish (prefix) notation against a time series of property
 * samples, giving for each entity the time ranges in which the condition holds. parsePolandList
 * parses the condition with Filter, turns each leaf into a ConditionCustom and pushes every item
 * onto one stack; popping that stack evaluates operands before their operator, with a separate
 * result stack of interval lists per entity. For a leaf, getTimeListByPolandItem replays the
 * samples in time order, asks getEasyResult whether the leaf holds at each timestamp, and turns
 * runs of true results into intervals. For an operator, mergeTimeList joins the two newest
 * interval lists, intersecting them for "&" and concatenating them for "|".
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.PropertyUtil;
import com.lanrilor.iiot.apps.thing.common.poland.ConditionCustom;
import com.lanrilor.iiot.apps.thing.common.poland.PoLandUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered with the SDK as the data model iiot_poland; it has no instance fields, so every call
 * works only on its arguments.
 */
@SDK.Model(name = "iiot_poland", displayName = "波兰表达式", displayFormat = "{name}", type = SDK.Model.ModelType.Data)
public class PolandExpress extends Model {

    /**
     * The two operator tokens below are the only items treated as operators; every other filter
     * item is read as a condition leaf.
     */
    private static final Logger logger = LoggerFactory.getLogger(PolandExpress.class);
    private static final String AND = "&";
    private static final String OR = "|";


    /**
     * 解析波兰表达式
     *
     * @param rs
     * @param condition
     * @param propertyStateList
     * @param endTime
     * @return
     */
    public List<Map<String, Object>> parsePolandList(RecordSet rs, String condition, List<Map<String, Object>> propertyStateList, Long endTime) {
        Filter filter = Filter.parse(condition);
        // Entities come only from the samples, so an entity with no samples gets no output rows.
        // An empty sample list gives an empty result.
        List<String> entityIds = propertyStateList.stream()
                .map(x -> x.get("entity_id").toString()).distinct().collect(Collectors.toList());
        //先把过滤条件依次压入栈
        Stack<Object> polandStack = new java.util.Stack<>();
        // Items are pushed in written order, so the last operand ends up on top of the stack.
        for (Object filterOp : filter) {
            if (isLogicalOperatorChar(filterOp)) {
                polandStack.push(filterOp);
            } else {
                Filter.FilterOp filterOpTemp = (Filter.FilterOp) filterOp;
                Object value = filterOpTemp.getValue();
                // The JSON round trip copies the leaf value's fields by name into a
                // ConditionCustom.
                ConditionCustom conditionCustom = JSONObject.parseObject(JSONObject.toJSONString(value), ConditionCustom.class);
                polandStack.push(conditionCustom);
            }
        }
        //按照波兰表达式解析数据
        Map<String, Stack<Object>> resultEntityStack = new HashMap<>();
        // Popping walks the expression right to left, which is how prefix notation is evaluated.
        // For [&, A, B]: B's intervals are pushed, then A's, then & pops A and B and pushes their
        // intersection.
        while (polandStack.size() > 0) {
            Object pop = polandStack.pop();
            for (String entityId : entityIds) {
                Stack<Object> stackByEntity = resultEntityStack.get(entityId);
                if (stackByEntity == null) {
                    stackByEntity = new Stack<>();
                    resultEntityStack.put(entityId, stackByEntity);
                }
                // An operator needs two lists already on this entity's stack; a malformed
                // expression makes Stack.pop throw EmptyStackException, which is not caught here.
                if (isLogicalOperatorChar(pop)) {
                    List<Tuple<Long, Long>> timePartList = mergeTimeList(pop, stackByEntity);
                    stackByEntity.push(timePartList);
                    continue;
                }
                ConditionCustom conditionCustom = (ConditionCustom) pop;
                // The samples of all entities are passed, but getEasyResult only reads keys
                // prefixed with this entityId.
                List<Tuple<Long, Long>> timeList = getTimeListByPolandItem(rs, conditionCustom, propertyStateList, entityId, endTime);
                stackByEntity.push(timeList);
            }
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map.Entry<String, Stack<Object>> entry : resultEntityStack.entrySet()) {
            String entityId = entry.getKey();
            Stack<Object> stack = entry.getValue();
            // For a well-formed expression exactly one list is left on each stack, and only that
            // top entry is read.
            List<Tuple<Long, Long>> timeList = (List<Tuple<Long, Long>>) stack.pop();
            if (timeList != null) {
                for (Tuple<Long, Long> timeItem : timeList) {
                    Long startTime = timeItem.getItem1();
                    Long endTime2 = timeItem.getItem2();
                    // Each interval becomes one output row, so an entity can appear in several
                    // rows or in none.
                    Map<String, Object> resultItem = new HashMap<>();
                    resultItem.put("entity_id", entityId);
                    resultItem.put("start_time", startTime);
                    resultItem.put("end_time", endTime2);
                    result.add(resultItem);
                }
            }
        }
        return result;
    }


    /**
     * 根据逻辑运算符合并计算结果
     *
     * @param logicalOperator
     * @param resultStack
     * @return
     */
    public List<Tuple<Long, Long>> mergeTimeList(Object logicalOperator, Stack<Object> resultStack) {
        final String op = (String) logicalOperator;
        // The first list popped is the one pushed most recently, that is the operand written first
        // after the operator.
        final List<Tuple<Long, Long>> leftResult = (List<Tuple<Long, Long>>) resultStack.pop();
        final List<Tuple<Long, Long>> rightResult = (List<Tuple<Long, Long>>) resultStack.pop();
        if (AND.equals(op)) {
            // Intersection with an empty list is empty, so mergeTimeAnd is skipped.
            if (leftResult.size() == 0 || rightResult.size() == 0) {
                return new ArrayList<>();
            }
            return mergeTimeAnd(leftResult, rightResult);

        } else if (OR.equals(op)) {
            // OR only concatenates: overlapping ranges are neither sorted nor merged, so [10,30] |
            // [20,40] yields both rows unchanged.
            List<Tuple<Long, Long>> timePartList = new ArrayList<>();
            if (leftResult.size() > 0) {
                timePartList.addAll(leftResult);
            }
            if (rightResult.size() > 0) {
                timePartList.addAll(rightResult);
            }
            return timePartList;
        }
        // Any other operator string gives an empty list; both operands have already been popped by
        // then.
        return new ArrayList<>();
    }

    private List<Tuple<Long, Long>> getTimeListByPolandItem(RecordSet rs, ConditionCustom conditionCustom, List<Map<String, Object>> propertyStateList, String entityId, Long endTime) {
        try {
            // Distinct sample times in ascending order form the timeline on which the leaf is
            // checked.
            List<Long> timeList = propertyStateList.stream()
                    .map(x -> (Long) x.get("time"))
                    .distinct()
                    .sorted()
                    .collect(Collectors.toList());

            Map<Long, List<Map<String, Object>>> timeDataListMap = propertyStateList
                    .stream().collect(Collectors.groupingBy(x -> (Long) x.get("time")));
            // currData carries values forward: it keeps the last value seen for each
            // entity_property key, so a property with no sample at a given time keeps its earlier
            // value. It holds the keys of every entity.
            Map<String, Object> currData = new HashMap<>();
            List<Tuple<Long, Long>> timePartList = new ArrayList<>();
            Long startTime = null;
            for (Long time : timeList) {
                List<Map<String, Object>> currTimeList = timeDataListMap.get(time);
                for (Map<String, Object> currTimeData : currTimeList) {
                    // The key format entityId_propertyId must match the keys getEasyResult builds.
                    String entityPropertyId = currTimeData.get("entity_id") + "_" + currTimeData.get("custom_property_id");
                    currData.put(entityPropertyId, currTimeData.get("value"));
                }
                Boolean flag = getEasyResult(rs, conditionCustom, currData, entityId);
                if (flag) {
                    // A run starts at the first timestamp where the leaf holds and stays open
                    // while it keeps holding.
                    if (startTime == null) {
                        startTime = time;
                    }
                } else {
                    if (startTime != null) {
                        // A run ends at the first timestamp where the leaf no longer holds. With
                        // times 10, 20, 30, results true, false, true and endTime 100, the list is
                        // [(10,20), (30,100)].
                        Tuple<Long, Long> timeTuple = new Tuple(startTime, time);
                        timePartList.add(timeTuple);
                        startTime = null;
                    }
                }
            }
            // A run still open after the last sample ends at endTime. If endTime is null the tuple
            // has a null end, and mergeTimeAnd skips such tuples.
            if (startTime != null) {
                Tuple<Long, Long> timeTuple = new Tuple(startTime, endTime);
                timePartList.add(timeTuple);
            }
            return timePartList;
        } catch (Exception e) {
            // Any exception here or in getEasyResult, such as a number that cannot be parsed, is
            // logged with the inputs. The leaf then counts as never holding.
            logger.error("波兰表达式解析异常 , conditionCustom:{}, 实体id:{}, 结束时间:{}", conditionCustom, entityId, endTime);
            return new ArrayList<>();
        }
    }

    private Boolean getEasyResult(RecordSet rs, ConditionCustom conditionCustom, Map<String, Object> currTimeData, String entityId) {
        String currPropertyId = conditionCustom.property_id;
        // The entity's model id comes from the iiot_thing_entity model's getModelId, and this
        // lookup runs again for every timestamp.
        String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
        ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
        if (modelMeta == null) {
            return false;
        }
        PropertyMeta propertyMeta = PropertyUtil.getPropertyById(rs, modelMeta, currPropertyId);
        String dataType = propertyMeta.getAttrAsStr("data_type");
        String property_type = conditionCustom.property_type;
        // With no explicit property_type, Integer, Long and Double properties compare as numbers
        // ("0") and every other type compares as characters ("1").
        if (StringUtils.isBlank(property_type)) {
            List<String> numberType = Arrays.asList("Integer", "Long", "Double");
            if (numberType.indexOf(dataType) > -1) {
                property_type = "0";
            } else {
                property_type = "1";
            }
        }

        String dataKey = entityId + "_" + currPropertyId;
        Object valueObj = currTimeData.get(dataKey);
        // A property never sampled up to this time, or sampled as null, makes the leaf false.
        if (valueObj == null) {
            return false;
        }
        Integer dead_zone = conditionCustom.dead_zone;
        // dead_zone is passed to PoLandUtils.getBoo and defaults to 0 when it is absent.
        if (dead_zone == null) {
            dead_zone = 0;
        }
        // DateTime is tested before property_type, so date properties always compare as epoch
        // milliseconds, whatever property_type says.
        if ("DateTime".equals(dataType)) {
            // Stored values and literal bounds must both match this pattern. Any ParseException
            // makes the leaf false.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Long timeByPropertyId = null;
            try {
                Date dateByPropertyId = simpleDateFormat.parse(valueObj.toString());
                timeByPropertyId = dateByPropertyId.getTime();
            } catch (ParseException e) {
                return false;
            }

            // When property_value_type is "1", lvalue and rvalue name other properties of the same
            // entity, and their current values are the bounds.
            if ("1".equals(conditionCustom.property_value_type)) {
                Boolean leftResult = true;
                Boolean rightResult = true;
                // A side is checked only when both its value and its symbol are set; otherwise it
                // stays true.
                if (StringUtils.isNotEmpty(conditionCustom.lvalue) && StringUtils.isNotBlank(conditionCustom.left_symbol)) {
                    String entityIdProperty = entityId + "_" + conditionCustom.lvalue;
                    // If the referenced key is absent, the leaf is false. If the key is present
                    // with a null value, only this side is false, which still makes the combined
                    // result false.
                    if (!currTimeData.containsKey(entityIdProperty)) {
                        return false;
                    }
                    Object valueByLeft = currTimeData.get(entityIdProperty);
                    if (valueByLeft == null) {
                        leftResult = false;
                    } else {
                        Long timeByLeft = null;
                        try {
                            Date dateByLeft = simpleDateFormat.parse(valueByLeft.toString());
                            timeByLeft = dateByLeft.getTime();
                        } catch (ParseException e) {
                            return false;
                        }
                        leftResult = PoLandUtils.getBoo(conditionCustom.left_symbol, timeByPropertyId, timeByLeft, dead_zone);
                    }
                }
                if (StringUtils.isNotEmpty(conditionCustom.rvalue) && StringUtils.isNotBlank(conditionCustom.right_symbol)) {
                    String entityIdProperty = entityId + "_" + conditionCustom.rvalue;
                    if (!currTimeData.containsKey(entityIdProperty)) {
                        return false;
                    }
                    Object valueByRight = currTimeData.get(entityIdProperty);
                    if (valueByRight == null) {
                        rightResult = false;
                    } else {
                        Long timeByRight = null;
                        try {
                            Date dateByLeft = simpleDateFormat.parse(valueByRight.toString());
                            timeByRight = dateByLeft.getTime();
                        } catch (ParseException e) {
                            return false;
                        }
                        rightResult = PoLandUtils.getBoo(conditionCustom.right_symbol, timeByPropertyId, timeByRight, dead_zone);
                    }
                }
                // Both sides must hold, which lets one leaf express a two-sided bound.
                return leftResult && rightResult;
            }
            // In literal mode at least one bound is needed, or the leaf is false.
            if (StringUtils.isEmpty(conditionCustom.lvalue) && StringUtils.isEmpty(conditionCustom.rvalue)) {
                return false;
            }
            Boolean leftResult = true;
            Boolean rightResult = true;
            if (StringUtils.isNotEmpty(conditionCustom.lvalue) && StringUtils.isNotBlank(conditionCustom.left_symbol)) {
                Long timeByLeft = null;
                try {
                    // Literal bounds are date strings in the same pattern and are parsed on every
                    // call.
                    Date dateByLeft = simpleDateFormat.parse(conditionCustom.lvalue);
                    timeByLeft = dateByLeft.getTime();
                } catch (ParseException e) {
                    return false;
                }
                leftResult = PoLandUtils.getBoo(conditionCustom.left_symbol, timeByPropertyId, timeByLeft, dead_zone);
            }
            if (StringUtils.isNotEmpty(conditionCustom.rvalue) && StringUtils.isNotBlank(conditionCustom.right_symbol)) {
                Long timeByRight = null;
                try {
                    Date dateByRight = simpleDateFormat.parse(conditionCustom.rvalue);
                    timeByRight = dateByRight.getTime();
                } catch (ParseException e) {
                    return false;
                }
                rightResult = PoLandUtils.getBoo(conditionCustom.right_symbol, timeByPropertyId, timeByRight, dead_zone);
            }
            return leftResult && rightResult;

        } else if ("0".equals(property_type)) {
            if ("1".equals(conditionCustom.property_value_type)) {
                Double value;
                // In reference mode a blank stored value counts as 0.
                if (valueObj == null || StringUtils.isBlank(valueObj.toString())) {
                    value = 0D;
                } else {
                    value = Double.parseDouble(valueObj.toString());
                }
                Boolean leftResult = true;
                Boolean rightResult = true;
                if (StringUtils.isNotEmpty(conditionCustom.lvalue) && StringUtils.isNotBlank(conditionCustom.left_symbol)) {
                    String entityIdProperty = entityId + "_" + conditionCustom.lvalue;
                    if (!currTimeData.containsKey(entityIdProperty)) {
                        return false;
                    }
                    Object valueByLeft = currTimeData.get(entityIdProperty);
                    if (valueByLeft == null) {
                        leftResult = false;
                    } else {
                        // Double.valueOf throws on non-numeric text. The exception reaches
                        // getTimeListByPolandItem, which then returns no intervals for this leaf.
                        leftResult = PoLandUtils.getBoo(conditionCustom.left_symbol, value, Double.valueOf(valueByLeft.toString()), dead_zone);
                    }
                }
                if (StringUtils.isNotEmpty(conditionCustom.rvalue) && StringUtils.isNotBlank(conditionCustom.right_symbol)) {
                    String entityIdProperty = entityId + "_" + conditionCustom.rvalue;
                    if (!currTimeData.containsKey(entityIdProperty)) {
                        return false;
                    }
                    Object valueByRight = currTimeData.get(entityIdProperty);
                    if (valueByRight == null) {
                        rightResult = false;
                    } else {
                        rightResult = PoLandUtils.getBoo(conditionCustom.right_symbol, value, Double.valueOf(valueByRight.toString()), dead_zone);
                    }
                }
                return leftResult && rightResult;
            }
            // As for dates, literal mode with neither bound set is false.
            if (StringUtils.isEmpty(conditionCustom.lvalue) && StringUtils.isEmpty(conditionCustom.rvalue)) {
                return false;
            }
            Double value = 0D;
            // Double values are used as they are and other values are parsed from their text, so
            // an Integer 5 becomes 5.0.
            if (valueObj instanceof Double) {
                value = (Double) valueObj;
            } else {
                value = Double.parseDouble(valueObj.toString());
            }

            Boolean leftResult = true;
            Boolean rightResult = true;
            if (StringUtils.isNotEmpty(conditionCustom.lvalue) && StringUtils.isNotBlank(conditionCustom.left_symbol)) {
                // Literal bounds are parsed as Double, so a non-numeric lvalue or rvalue throws,
                // and the whole leaf then yields no intervals.
                leftResult = PoLandUtils.getBoo(conditionCustom.left_symbol, value, Double.valueOf(conditionCustom.lvalue), dead_zone);
            }
            if (StringUtils.isNotEmpty(conditionCustom.rvalue) && StringUtils.isNotBlank(conditionCustom.right_symbol)) {
                rightResult = PoLandUtils.getBoo(conditionCustom.right_symbol, value, Double.valueOf(conditionCustom.rvalue), dead_zone);
            }
            return leftResult && rightResult;

        } else if ("1".equals(property_type)) {
            // Character comparison works on the value's text; PoLandUtils.getCharResult applies
            // the symbol.
            String value = valueObj.toString();
            String lvalue = null;
            String rvalue = null;
            if("1".equals(conditionCustom.property_value_type)){
                // Here the referenced key must be present whenever lvalue is set, even if
                // left_symbol is blank.
                if(StringUtils.isNotEmpty(conditionCustom.lvalue)){
                    String dataKeyLeft = entityId + "_" + conditionCustom.lvalue;
                    if(!currTimeData.containsKey(dataKeyLeft)){
                        return false;
                    }
                    // For character comparison, a referenced property that is present with a null
                    // value makes that side false.
                    Object leftObj = currTimeData.get(dataKeyLeft);
                    if (leftObj == null && StringUtils.isNotBlank(conditionCustom.left_symbol)) {
                        return false;
                    }
                    lvalue = leftObj == null ? null : leftObj.toString();

                }
                if(StringUtils.isNotEmpty(conditionCustom.rvalue)){
                    String dataKeyRight = entityId + "_" + conditionCustom.rvalue;
                    if(!currTimeData.containsKey(dataKeyRight)){
                        return false;
                    }
                    Object rightObj = currTimeData.get(dataKeyRight);
                    if (rightObj == null && StringUtils.isNotBlank(conditionCustom.right_symbol)) {
                        return false;
                    }
                    rvalue = rightObj == null ? null : rightObj.toString();
                }
            }else {
                // In literal mode there is no check that a bound is set, so with neither lvalue
                // nor rvalue both sides stay true and the leaf holds.
                lvalue = conditionCustom.lvalue;
                rvalue = conditionCustom.rvalue;
            }

            Boolean leftResult = true;
            Boolean rightResult = true;
            if (StringUtils.isNotEmpty(lvalue) && StringUtils.isNotBlank(conditionCustom.left_symbol)) {
                leftResult = PoLandUtils.getCharResult(conditionCustom.left_symbol, value, lvalue);
            }
            if (StringUtils.isNotEmpty(rvalue) && StringUtils.isNotBlank(conditionCustom.right_symbol)) {
                rightResult = PoLandUtils.getCharResult(conditionCustom.right_symbol, value, rvalue);
            }
            return leftResult && rightResult;
        }
        // A property_type other than "0" or "1" on a non-DateTime property never holds.
        return false;
    }


    /**
     * 按照and逻辑合并
     *
     * @param timeList1
     * @param timeList2
     * @return
     */
    private List<Tuple<Long, Long>> mergeTimeAnd(List<Tuple<Long, Long>> timeList1, List<Tuple<Long, Long>> timeList2) {
        // Pairwise intersection of every interval in one list with every interval in the other, in
        // at most size1 × size2 pieces. For example, [10,30] and [20,50] give [20,30].
        List<Tuple<Long, Long>> result = new ArrayList<>();
        for (Tuple<Long, Long> tim1Item : timeList2) {
            for (Tuple<Long, Long> time2Item : timeList1) {
                Long start, end;
                //有一个边界为空，则不合并
                if (time2Item.getItem1() == null || time2Item.getItem2() == null
                        || tim1Item.getItem1() == null || tim1Item.getItem2() == null) {
                    continue;
                }
                //取时间的交集
                start = Math.max(tim1Item.getItem1(), time2Item.getItem1());
                end = Math.min(tim1Item.getItem2(), time2Item.getItem2());
                // Empty and touching overlaps are dropped, so [10,20] and [20,30] give nothing.
                if (start >= end) {
                    continue;
                }
                result.add(new Tuple(start, end));
            }
        }
        return result;
    }


    /**
     * 按照or逻辑合并
     *
     * @param timeList
     * @param currTime
     * @return
     */
    private List<Tuple<Long, Long>> mergeTimeOr(List<Tuple<Long, Long>> timeList, Tuple<Long, Long> currTime) {
        // Keeps the entries of timeList that have a start, then appends currTime without checking
        // its bounds.
        List<Tuple<Long, Long>> result = new ArrayList<>();
        for (Tuple<Long, Long> timeItem : timeList) {
            if (timeItem.getItem1() != null) {
                result.add(timeItem);
            }
        }
        result.add(currTime);
        return result;
    }


    /**
     * Equality with the string constants means only the exact strings "&" and "|" count; FilterOp
     * leaves never match.
     */
    private static boolean isLogicalOperatorChar(Object operator) {
        return AND.equals(operator) || OR.equals(operator);
    }

}
