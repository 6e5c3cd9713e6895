/*
 * Evaluates a condition written in Polish (prefix) notation against time-ordered property
 * readings, and returns for each entity the time spans during which the condition holds.
 * parsePolandList turns the filter into a stack of operators and ConditionCustom operands, then
 * pops that stack so the expression is read right to left, keeping one result stack of span lists
 * per entity. getTimeListByPolandItem evaluates each operand by replaying the readings in time
 * order and asking getEasyResult whether the condition is true at each instant. mergeTimeList
 * combines the top two span lists for each operator, and the list left on each entity's stack
 * becomes the output rows.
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

@SDK.Model(name = "iiot_poland", displayName = "波兰表达式", displayFormat = "{name}",type = SDK.Model.ModelType.Data)
public class PolandExpress extends Model {
    private static final Logger logger = LoggerFactory.getLogger(PolandExpress.class);
    /**
     * Only these two strings count as operators; every other filter item is read as a FilterOp
     * whose value holds a ConditionCustom.
     */
    private static final String AND = "&";
    private static final String OR = "|";

    /**
     * Returns one map per span with entity_id, start_time and end_time. Rows in propertyStateList
     * need entity_id, custom_property_id, value and a Long time. endTime closes spans that are
     * still open after the last reading, and an empty reading list yields no entities and so an
     * empty result.
     */
    public List<Map<String, Object>> parsePolandList(RecordSet rs, String condition, List<Map<String, Object>> propertyStateList, Long endTime){
        Filter filter = Filter.parse(condition);
        // Entities come only from the readings, so an entity with no readings gets no rows.
        List<String> entityIds = propertyStateList.stream().map(bean -> bean.get("entity_id").toString()).distinct().collect(Collectors.toList());
        Stack<Object> polandStack = new Stack<>();
        // Items are pushed in filter order, so popping returns them last to first, which is the
        // order a prefix expression is evaluated in.
        for (Object filterOp : filter) {
            if (isLogicalOperatorChar(filterOp)){
                polandStack.push(filterOp);
                continue;
            }
            Filter.FilterOp filterOpTemp=(Filter.FilterOp) filterOp;
            Object value = filterOpTemp.getValue();
            // The operand value is round-tripped through JSON to bind it to the ConditionCustom
            // fields.
            ConditionCustom conditionCustom = JSONObject.parseObject(JSONObject.toJSONString(value), ConditionCustom.class);
            polandStack.push(conditionCustom);
        }
        Map<String, Stack<Object>> resultEntityStack = new HashMap<>();
        // Example: for "& A B" the loop pops B and then A, pushing a span list for each, then pops
        // "&", which takes A's list and B's list and pushes their intersection.
        while (polandStack.size() > 0){
            Object pop = polandStack.pop();
            // Every popped item is applied to every entity, so all entity stacks move in step and
            // each operand is evaluated once per entity.
            for (String entityId : entityIds) {
                Stack<Object> stackByEntity = resultEntityStack.get(entityId);
                if (stackByEntity == null) {
                    stackByEntity = new java.util.Stack<>();
                    resultEntityStack.put(entityId, stackByEntity);
                }

                // An operator with fewer than two lists below it makes the pops in mergeTimeList
                // throw EmptyStackException.
                if (isLogicalOperatorChar(pop)){
                    List<Tuple<Long,Long>> timePartList = mergeTimeList(pop, stackByEntity);
                    stackByEntity.push(timePartList);
                    continue;
                }
                ConditionCustom conditionCustom=(ConditionCustom) pop;
                List<Tuple<Long, Long>> timeList = getTimeListByPolandItem(rs, conditionCustom, propertyStateList, entityId, endTime);
                stackByEntity.push(timeList);
            }
        }

        List<Map<String, Object>> result = new ArrayList<>();
        for (Map.Entry<String, Stack<Object>> entry : resultEntityStack.entrySet()) {
            String entityId=entry.getKey();
            Stack<Object> stack = entry.getValue();
            // Only the top list is read; for a well-formed expression it is the only one left.
            List<Tuple<Long,Long>> timeList =(List<Tuple<Long, Long>>) stack.pop();
            if (timeList == null) {
                continue;
            }
            for(Tuple<Long,Long> timeItem : timeList){
                Long startTimeByItem =timeItem.getItem1();
                Long endTimeByItem =timeItem.getItem2();
                Map<String, Object> resultItem = new HashMap<>();
                resultItem.put("entity_id",entityId);
                resultItem.put("start_time",startTimeByItem);
                resultItem.put("end_time",endTimeByItem);
                result.add(resultItem);
            }
        }
        return result;
    }

    /**
     * Pops two span lists and combines them; the first one popped was pushed last, so it belongs
     * to the operator's leftmost operand. "&" returns empty at once if either side is empty, and
     * otherwise intersects the lists. "|" concatenates them without sorting or merging overlaps,
     * so [0,10] | [5,20] stays two spans. Any other operator consumes both lists and returns an
     * empty one.
     */
    public List<Tuple<Long,Long>> mergeTimeList(Object logicalOperator,Stack<Object> resultStack){
        String op = (String) logicalOperator;
        List<Tuple<Long,Long>> leftResult= (List<Tuple<Long,Long>>)resultStack.pop();
        List<Tuple<Long,Long>> rightResult= (List<Tuple<Long,Long>>)resultStack.pop();

        if(AND.equals(op)){
            if(leftResult.size()==0 || rightResult.size()==0){
                return new ArrayList<>();
            }else {
                List<Tuple<Long,Long>> timePartList=mergeTimeAnd(leftResult,rightResult);
                return timePartList;
            }
        }else if(OR.equals(op)){
            List<Tuple<Long,Long>> timePartList = new ArrayList<>();
            if(leftResult.size()>0){
                timePartList.addAll(leftResult);
            }
            if(rightResult.size()>0){
                timePartList.addAll(rightResult);
            }
            return timePartList;
        }
        return new ArrayList<>();
    }

    /**
     * Readings are grouped by time and replayed in ascending order. currData keeps the latest
     * value per entity and property key, so a property with no reading at some time keeps its
     * earlier value. A span opens at the first true instant and closes at the next false one,
     * whose time becomes its end. Example: times 10, 20 and 30 that evaluate true, true, false
     * give [10,30]; if 30 were also true the span would be [10,endTime]. Any exception is logged
     * and yields an empty list.
     */
    private List<Tuple<Long,Long>> getTimeListByPolandItem(RecordSet rs, ConditionCustom conditionCustom, List<Map<String, Object>> propertyStateList, String entityId,Long endTime){
        try {
            // A time that is not a Long throws ClassCastException here, and the catch below turns
            // that into no spans.
            List<Long> timeList = propertyStateList.stream().map(bean -> (Long) bean.get("time")).distinct().sorted().collect(Collectors.toList());
            Map<Long, List<Map<String, Object>>> timeDataListMap = propertyStateList.stream().collect(Collectors.groupingBy(bean -> (Long) bean.get("time")));
            Map<String, Object> currData = new HashMap<>();
            List<Tuple<Long,Long>> timePartList= new ArrayList<>();
            Long startTime =null;
            for (Long time : timeList) {
                List<Map<String, Object>> currTimeList = timeDataListMap.get(time);
                for (Map<String, Object> currTimeData : currTimeList) {
                    // The key format matches the dataKey built in getEasyResult.
                    String entityPropertyId = currTimeData.get("entity_id") + "_" + currTimeData.get("custom_property_id");
                    currData.put(entityPropertyId, currTimeData.get("value"));
                }
                // currData also holds other entities' values; getEasyResult reads only the keys
                // prefixed with entityId.
                Boolean flag = getEasyResult(rs, conditionCustom, currData, entityId);
                if (flag){
                    if(startTime == null){
                        startTime=time;
                    }
                }else {
                    if(startTime != null){
                        Tuple<Long,Long> timeTuple= new Tuple<>(startTime,time);
                        timePartList.add(timeTuple);
                        startTime=null;
                    }
                }
            }
            if(startTime != null){
                Tuple<Long,Long> timeTuple= new Tuple<>(startTime,endTime);
                timePartList.add(timeTuple);
            }
            return timePartList;
        }catch (Exception e){
            logger.error("波兰表达式解析异常 , conditionCustom:{}, 实体id:{}, 结束时间:{}", conditionCustom, entityId, endTime);
            return new ArrayList<>();
        }
    }

    /**
     * The property's data type picks the comparison: DateTime values are compared as parsed dates,
     * numeric types as doubles and others as strings. When property_value_type is "1", lvalue and
     * rvalue name other properties of the same entity, and their current values are the bounds;
     * otherwise they are literal bounds. A side is checked only when it has both a bound and a
     * symbol, an unchecked side counts as true, and the two sides are ANDed.
     */
    private Boolean getEasyResult(RecordSet rs, ConditionCustom conditionCustom, Map<String,Object> currTimeData, String entityId){// 根据画布表达式中的点位数据判断逻辑
        String currPropertyId = conditionCustom.property_id;
        // The model is looked up again on every call, which means once per timestamp per operand.
        String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
        ModelMeta modelMeta= ModelUtil.getModelMetaById(rs,modelId);
        if(modelMeta == null){
            return false;
        }
        // The entity-level property definition takes precedence over the model-level one.
        PropertyMeta propertyMeta = PropertyUtil.getEntityPropertyById(rs,entityId,currPropertyId);
        if(propertyMeta == null){
            propertyMeta = PropertyUtil.getModelPropertyById(rs,modelId,currPropertyId);
        }
        String dataType = propertyMeta.getAttrAsStr("data_type");
        String property_type =  conditionCustom.property_type;
        // A blank property_type is derived here: Integer, Long and Double become "0" (numeric),
        // and any other data type becomes "1" (string).
        if(StringUtils.isBlank(property_type)){
            List<String> numberType = Arrays.asList("Integer", "Long", "Double");
            if(numberType.indexOf(dataType)>-1){
                property_type ="0";
            }else{
                property_type ="1";
            }
        }
            String dataKey = entityId + "_" + currPropertyId;
            Object valueObj = currTimeData.get(dataKey);
            // A property with no reading yet evaluates false, so no span can open before its first
            // reading.
            if(valueObj == null){
                return false;
            }
            Integer dead_zone = conditionCustom.dead_zone;
            // A missing dead_zone counts as 0 and is passed to every numeric and date comparison.
            if(dead_zone==null){
                dead_zone=0;
            }
        // This branch runs before property_type is consulted, so a DateTime property never reaches
        // the numeric or string branches.
        if("DateTime".equals(dataType)){
            // The value and any bounds must all match this pattern; if any of them fails to parse,
            // the result is false.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Long timeByPropertyId=null;
            try {
                Date dateByPropertyId = simpleDateFormat.parse(valueObj.toString());
                timeByPropertyId = dateByPropertyId.getTime();
            } catch (ParseException e) {
                return false;
            }
            if ("1".equals(conditionCustom.property_value_type)) {
                Boolean leftResult=true;
                Boolean rightResult=true;
                if (StringUtils.isNotEmpty(conditionCustom.lvalue)&&StringUtils.isNotBlank(conditionCustom.left_symbol)) {
                    String entityIdProperty = entityId + "_" + conditionCustom.lvalue;
                    // If the referenced property has never had a reading, the whole condition is
                    // false; if its current value is null, only this side fails.
                    if (!currTimeData.containsKey(entityIdProperty)) {
                        return false;
                    }
                    Object valueByLeft = currTimeData.get(entityIdProperty);
                    if (valueByLeft == null) {
                        leftResult=false;
                    }else{
                        Long timeByLeft = null;
                        try {
                            Date dateByLeft = simpleDateFormat.parse(valueByLeft.toString());
                            timeByLeft = dateByLeft.getTime();
                        } catch (ParseException e) {
                            return false;
                        }
                        leftResult = PoLandUtils.getBoo(conditionCustom.left_symbol,timeByPropertyId,timeByLeft,dead_zone);
                    }
                }
                if (StringUtils.isNotEmpty(conditionCustom.rvalue)&&StringUtils.isNotBlank(conditionCustom.right_symbol)) {
                    String entityIdProperty = entityId + "_" + conditionCustom.rvalue;
                    if (!currTimeData.containsKey(entityIdProperty)) {
                        return false;
                    }
                    Object valueByRight = currTimeData.get(entityIdProperty);
                    if (valueByRight == null) {
                        rightResult=false;
                    }else{
                        Long timeByRight = null;
                        try {
                            Date dateByLeft = simpleDateFormat.parse(valueByRight.toString());
                            timeByRight = dateByLeft.getTime();
                        } catch (ParseException e) {
                            return false;
                        }
                        rightResult = PoLandUtils.getBoo(conditionCustom.right_symbol,timeByPropertyId,timeByRight,dead_zone);
                    }
                }
                return leftResult&&rightResult;
            }else{
                // In literal mode at least one bound must be given, otherwise the condition is
                // false.
                if(StringUtils.isEmpty(conditionCustom.lvalue) && StringUtils.isEmpty(conditionCustom.rvalue)){
                    return false;
                }
                Boolean leftResult=true;
                Boolean rightResult=true;
                if(StringUtils.isNotEmpty(conditionCustom.lvalue)&&StringUtils.isNotBlank(conditionCustom.left_symbol)){
                    Long timeByLeft =null;
                    try {
                        Date dateByLeft = simpleDateFormat.parse(conditionCustom.lvalue);
                        timeByLeft = dateByLeft.getTime();
                    } catch (ParseException e) {
                        return false;
                    }
                    leftResult= PoLandUtils.getBoo(conditionCustom.left_symbol,timeByPropertyId,timeByLeft,dead_zone);
                }
                if(StringUtils.isNotEmpty(conditionCustom.rvalue)&&StringUtils.isNotBlank(conditionCustom.right_symbol)){
                    Long timeByRight =null;
                    try {
                        Date dateByRight = simpleDateFormat.parse(conditionCustom.rvalue);
                        timeByRight = dateByRight.getTime();
                    } catch (ParseException e) {
                        return false;
                    }
                    rightResult= PoLandUtils.getBoo(conditionCustom.right_symbol,timeByPropertyId,timeByRight,dead_zone);
                }
                return leftResult&&rightResult;
            }
        }
        if("0".equals(property_type)){
            if ("1".equals(conditionCustom.property_value_type)) {
                Double value;
                // In reference mode a blank reading is compared as 0.0.
                if(valueObj != null && !StringUtils.isBlank(valueObj.toString())){
                    value=Double.parseDouble(valueObj.toString());
                }else{
                    value = 0.0;
                }
                Boolean leftResult=true;
                Boolean rightResult=true;
                if (StringUtils.isNotEmpty(conditionCustom.lvalue)&&StringUtils.isNotBlank(conditionCustom.left_symbol)) {
                    String entityIdProperty = entityId + "_" + conditionCustom.lvalue;
                    if (!currTimeData.containsKey(entityIdProperty)) {
                        return false;
                    }
                    Object valueByLeft = currTimeData.get(entityIdProperty);
                    if (valueByLeft == null) {
                        leftResult=false;
                    }else{
                        leftResult = PoLandUtils.getBoo(conditionCustom.left_symbol,value,Double.valueOf(valueByLeft.toString()),dead_zone);
                    }
                }
                if (StringUtils.isNotEmpty(conditionCustom.rvalue)&&StringUtils.isNotBlank(conditionCustom.right_symbol)) {
                    String entityIdProperty = entityId + "_" + conditionCustom.rvalue;
                    if (!currTimeData.containsKey(entityIdProperty)) {
                        return false;
                    }
                    Object valueByRight = currTimeData.get(entityIdProperty);
                    if (valueByRight == null) {
                        rightResult=false;
                    }else{
                        rightResult = PoLandUtils.getBoo(conditionCustom.right_symbol,value,Double.valueOf(valueByRight.toString()),dead_zone);
                    }
                }
                return leftResult&&rightResult;
            }else{
                // In literal mode a reading that is not numeric throws NumberFormatException, and
                // getTimeListByPolandItem then returns no spans for the whole operand.
                if(StringUtils.isEmpty(conditionCustom.lvalue) && StringUtils.isEmpty(conditionCustom.rvalue)){
                    return false;
                }
                Double value=0.0;
                if(valueObj instanceof Double){
                    value=(Double)valueObj;
                }else {
                    value=Double.parseDouble(valueObj.toString());
                }
                Boolean leftResult=true;
                Boolean rightResult=true;
                if(StringUtils.isNotEmpty(conditionCustom.lvalue)&&StringUtils.isNotBlank(conditionCustom.left_symbol)){
                    // Literal bounds must be numeric strings for Double.valueOf.
                    leftResult=PoLandUtils.getBoo(conditionCustom.left_symbol,value,Double.valueOf(conditionCustom.lvalue),dead_zone);
                }
                if(StringUtils.isNotEmpty(conditionCustom.rvalue)&&StringUtils.isNotBlank(conditionCustom.right_symbol)){
                    rightResult=PoLandUtils.getBoo(conditionCustom.right_symbol,value,Double.valueOf(conditionCustom.rvalue),dead_zone);
                }
                return leftResult&&rightResult;
            }
        }
        // String comparisons go through getCharResult and ignore dead_zone.
        if("1".equals(property_type)){
            String value =valueObj.toString();
            String lvalue=null;
            String rvalue=null;
            if ("1".equals(conditionCustom.property_value_type)) {
                if(StringUtils.isNotEmpty(conditionCustom.lvalue)){
                    String dataKeyLeft = entityId + "_" + conditionCustom.lvalue;
                    if(!currTimeData.containsKey(dataKeyLeft)){
                        return false;
                    }
                    Object leftObj = currTimeData.get(dataKeyLeft);
                    // A null referenced value fails the condition only when that side has a
                    // symbol; without a symbol the side is simply skipped.
                    if(leftObj == null && StringUtils.isNotBlank(conditionCustom.left_symbol)){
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
                    if(rightObj == null && StringUtils.isNotBlank(conditionCustom.right_symbol)){
                        return false;
                    }
                    rvalue = rightObj == null ? null : rightObj.toString();
                }
            }else{
                lvalue=conditionCustom.lvalue;
                rvalue=conditionCustom.rvalue;
            }
            Boolean leftResult=true;
            Boolean rightResult=true;
            if(StringUtils.isNotEmpty(lvalue)&&StringUtils.isNotBlank(conditionCustom.left_symbol)){
                leftResult=PoLandUtils.getCharResult(conditionCustom.left_symbol,value,lvalue);
            }
            if(StringUtils.isNotEmpty(rvalue)&&StringUtils.isNotBlank(conditionCustom.right_symbol)){
                rightResult=PoLandUtils.getCharResult(conditionCustom.right_symbol,value,rvalue);
            }
            return leftResult&&rightResult;
        }
        // Any other property_type gives false.
        return false;
    }

    /**
     * Intersects every span of timeList2 with every span of timeList1 and keeps only overlaps of
     * positive length. Example: [0,10] with [5,20] gives [5,10], while [0,5] and [5,10] meet only
     * at 5 and are dropped. The result follows timeList2's order and is not sorted or merged.
     * Spans from timeList1 with a null bound are skipped.
     */
    private List<Tuple<Long,Long>> mergeTimeAnd(List<Tuple<Long,Long>> timeList1,List<Tuple<Long,Long>> timeList2){
        List<Tuple<Long,Long>> result = new ArrayList<>();
        for(Tuple<Long,Long> tim1Item : timeList2){
            for(Tuple<Long,Long> time2Item : timeList1){
                if(time2Item.getItem1() == null || time2Item.getItem2() == null){
                    continue;
                }
                Long start = Math.max(tim1Item.getItem1(), time2Item.getItem1());
                Long end = Math.min(tim1Item.getItem2(), time2Item.getItem2());
                if(start < end){
                    result.add(new Tuple<>(start, end));
                }
            }
        }
        return result;
    }

    /**
     * Keeps the spans of timeList whose start is not null and appends currTime, without merging
     * overlaps.
     */
    private List<Tuple<Long,Long>> mergeTimeOr(List<Tuple<Long,Long>> timeList,Tuple<Long,Long> currTime) {
        List<Tuple<Long,Long>> result = new ArrayList<>();
        for (Tuple<Long, Long> timeItem : timeList) {
            if (timeItem.getItem1() != null) {
                result.add(timeItem);
            }
        }
        result.add(currTime);
        return result;
    }

    /**
     * Uses string equality, so a ConditionCustom or any other non-String item gives false.
     */
    private static boolean isLogicalOperatorChar(Object operator) {
        return AND.equals(operator) || OR.equals(operator);
    }
}
