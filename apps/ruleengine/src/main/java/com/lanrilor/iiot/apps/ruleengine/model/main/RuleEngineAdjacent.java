/*
 * Computes adjacent-point results (the functions named by AdjacentType, each fed a value and the
 * value before it for the same entity and property) over a time range, and hands them to the rule
 * engine store. storeAdjacent and storeAdjacentTimeList both run storeAdjacentProcess. It seeds
 * previous values from the last stored point before startTime, splits the range into slices and
 * pages through raw series data. It then runs each configured function per point, aggregates per
 * function through iiot_program_user_program and stores each slice through iiot_ruleengine.
 * aggStoreAdjacent does the same over other aggregation rules' output, per entity, in one-hour
 * slices.
 */
package com.lanrilor.iiot.apps.ruleengine.model.main;

import com.lanrilor.iiot.apps.ruleengine.common.AdjacentType;
import com.lanrilor.iiot.apps.ruleengine.utils.AdjacentUtils;
import com.lanrilor.iiot.apps.ruleengine.utils.AggModelUtil;
import com.lanrilor.iiot.apps.ruleengine.utils.DateUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data model that declares no stored fields of its own; every read and write in its methods goes
 * through other models reached by rs.getMeta().
 */
@Model(name = "iiot_ruleengine_adjacent",
        type = Model.ModelType.Data,
        isAutoLog = Bool.True,
        displayName = "规则引擎-相邻和、差、积、变化率等存储",
        displayFormat = "{name}"
)
public class RuleEngineAdjacent extends BaseModel<RuleEngineAdjacent> {

    private final static Logger logger = LoggerFactory.getLogger(RuleEngineAdjacent.class);

    /**
     * Passes no time windows, so every point found in the range is used.
     */
    public Boolean storeAdjacent(RecordSet rs, String ruleId, List<String> entityIds, Map<String, List<String>> customPropertyIdFunction, Long startTime, Long endTime){
        return storeAdjacentProcess(rs,ruleId,entityIds,customPropertyIdFunction,startTime,endTime,null);
    }

    /**
     * 存储相邻数据  按照时间段列表存储
     * @param rs
     * @param ruleId
     * @param entityIds
     * @param customPropertyIdFunction
     * @param startTime
     * @param endTime
     * @param entityIdTimeList
     * @return
     */
    public Boolean storeAdjacentTimeList(RecordSet rs, String ruleId, List<String> entityIds, Map<String, List<String>> customPropertyIdFunction, Long startTime, Long endTime,
                                         List<Map<String, Object>> entityIdTimeList){
        // Returns early because storeAdjacentProcess treats a null list, and equally an empty one,
        // as no window filter; passing an empty list on would compute over every point in the
        // range instead of none.
        if(entityIdTimeList == null || entityIdTimeList.size() == 0){
            return true;
        }
        // Each map in the list must hold entity_id, start_time and end_time, with the two times as
        // Long values; windows are inclusive at both ends.
        return storeAdjacentProcess(rs,ruleId,entityIds,customPropertyIdFunction,startTime,endTime,entityIdTimeList);
    }

    /**
     * Computes adjacent results from the stored output of the aggregation rules in
     * adjacentAggPropertiesIdsMap (rule id to property id to function names) and stores them under
     * ruleEngineId. Work runs per one-hour slice, then per entity, then per source rule, and each
     * slice and entity pair makes one store call. The stored model's agg_mode picks how results
     * are aggregated, while each source model's agg_mode picks how its rows are read.
     */
    public Boolean aggStoreAdjacent(RecordSet rs, String ruleEngineId, List<String> entityIds, Map<String, Map<String, List<String>>> adjacentAggPropertiesIdsMap, Long startTime, Long endTime) {
        try{
            // The model id is the rule engine id with its first "aggregation_" removed, e.g.
            // "aggregation_m7" gives "m7"; a missing model or a missing dest_store returns false
            // before anything is stored.
            String storeAggModelId = ruleEngineId.replaceFirst("aggregation_", "");
            ModelMeta storeAggModel = AggModelUtil.getModelByOriginId(rs, storeAggModelId);
            if(storeAggModel == null){
                return false;
            }
            String storeAggMode = storeAggModel.getAttrAsStr("agg_mode");
            String aggregationRuleId = storeAggModel.getAttrAsStr("aggregation_rule_id");
            String modelName = storeAggModel.getName();
            String modelId = storeAggModel.getAttrAsStr("model_id");
            Map<String, Object> storeDestStore = (Map<String, Object>)storeAggModel.getAttr("dest_store");
            if(storeDestStore == null){
                return false;
            }
            // Slices here are fixed at one hour, unlike storeAdjacentProcess, which sizes them by
            // the number of entity and property pairs.
            int splitHours = 1;
            // 按小时将时间切割
            List<Tuple<Long, Long>> hourTimeList = DateUtil.getHourTimeList(startTime, endTime, splitHours);
            // The previous value is keyed by aggregation rule id, entity id and property id joined
            // by "_", for example "r1_e1_p2". It is seeded in the first slice with the last source
            // values before startTime and shared across all hours, so a difference at the start of
            // an hour uses the last value of the hour before.
            String storeModel = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
            // Declared outside every loop, so values also carry from page to page and from source
            // rule to source rule; including the entity id in the key keeps entities apart.
            Map<String, Double> preCustomPropertyIdValue = new HashMap<>();
            for(Tuple<Long, Long> timeItem : hourTimeList){
                for(String entityId : entityIds){
                    Long startTimePart = timeItem.getItem1();
                    Long endTimePart = timeItem.getItem2();
                    // Collects results from all source rules for this entity and slice, so they
                    // reach the store in a single call.
                    List<Map<String, Object>> allAggDataList = new ArrayList<>();
                    for(String aggRuleId : adjacentAggPropertiesIdsMap.keySet()){
                        Map<String, List<Map<String, Object>>> functionDataList = new HashMap<>();
                        //找到相邻聚合规则下该设备聚合模型
                        String aggModelId = AggModelUtil.getAggModelId(modelId, aggRuleId, entityId);
                        ModelMeta aggModel = AggModelUtil.getModelByOriginId(rs, aggModelId);
                        // Looks first for the source rule's model made for this entity and,
                        // failing that, for the one made without an entity; a rule with neither is
                        // skipped for this entity only.
                        if(aggModel == null){
                            aggModelId = AggModelUtil.getAggModelId(modelId, aggRuleId, null);
                            aggModel = AggModelUtil.getModelByOriginId(rs, aggModelId);
                            if(aggModel == null){
                                continue;
                            }
                        }
                        // A source model without dest_store is skipped, because that map is what
                        // getDataModelName turns into the model searched for rows below.
                        Map<String, Object> destStore = (Map<String, Object>)aggModel.getAttr("dest_store");
                        if(destStore == null){
                            continue;
                        }
                        Map<String, List<String>> propertyIdFunctionList = adjacentAggPropertiesIdsMap.get(aggRuleId);
                        List<String> customPropertyIds = propertyIdFunctionList.keySet().stream().collect(Collectors.toList());
                        customPropertyIds = customPropertyIds.stream().distinct().collect(Collectors.toList());
                        //首个时间段以该聚合模型在开始时间前的最后值作为上一个值
                        if(startTimePart.equals(startTime)){
                            ((Map<String, Double>) getAggInitLastData(rs, storeModel, aggModel.getName(), Arrays.asList(entityId), customPropertyIds, startTime))
                                    .forEach((key, value) -> preCustomPropertyIdValue.put(aggRuleId + "_" + key, value));
                        }
                        //从相邻聚合模型拿出相邻源数据，通过主键取出
                        String aggMode = aggModel.getAttrAsStr("agg_mode");
                        String dataModelName = (String) rs.getMeta().get("iiot_aggregation_rule").call("getDataModelName", destStore);
                        // Keeps rows for this entity, model and source rule whose time is at or
                        // after the slice start and before the slice end, so a point exactly on an
                        // hour boundary is read in one slice only.
                        Filter filterAggData = Filter.equal("entity_id", entityId);
                        filterAggData.and(Filter.equal("model_id", modelId));
                        filterAggData.and(Filter.equal("aggregation_rule_id", aggRuleId));
                        Filter startFilter = Filter.greaterOrEqual("time", DateUtil.formatDateSeconds(startTimePart));
                        filterAggData.and(startFilter);
                        Filter endFilter = Filter.less("time", DateUtil.formatDateSeconds(endTimePart));
                        filterAggData.and(endFilter);
                        // Sequence rows hold one property per row, so the property filter can go
                        // into the query; struct rows hold one column per property and are
                        // filtered field by field further down.
                        if("sequence".equals(aggMode)){
                            Filter customPropertyIdFilter = Filter.in("custom_property_id", customPropertyIds);
                            filterAggData.and(customPropertyIdFilter);
                        }
                        // Pages hold up to 10000 rows, with the offset moved by the limit; an
                        // empty or short page ends the loop, so 25000 rows take three reads of
                        // 10000, 10000 and 5000.
                        Integer limit = 10000;
                        Integer offset = 0;
                        Boolean hasNext = true;
                        while (hasNext){
                            // Rows are processed in the order they come back, and each point's
                            // function input pairs it with the row handled just before it for the
                            // same key, so row order decides the results.
                            List<Map<String, Object>> historyDataList = (List<Map<String, Object>>) rs.getMeta().get(dataModelName).call("searchData", filterAggData, Arrays.asList("*"), limit, offset, "time");
                            if(historyDataList == null || historyDataList.size() == 0){
                                hasNext = false;
                                break;
                            }
                            if("sequence".equals(aggMode)){
                                for(Map<String, Object> mapItem : historyDataList){
                                    // Rows with a null or blank value are skipped entirely and do
                                    // not move the previous value, so the next valid point is
                                    // paired with the last valid one.
                                    if(mapItem.get("value") != null && !StringUtils.isBlank(mapItem.get("value").toString())){
                                        String customPropertyId = (String)mapItem.get("custom_property_id");
                                        //判断有无相邻计算函数,没有则跳过
                                        if(!customPropertyIds.contains(customPropertyId)){
                                            continue;
                                        }
                                        // Drops the source row's id so the output copies built
                                        // from this row do not carry it.
                                        mapItem.remove("id");
                                        // Non-numeric text throws here; the catch at the bottom
                                        // then returns false, after earlier slices were already
                                        // stored.
                                        Double currentValue = Double.parseDouble(mapItem.get("value").toString());
                                        String finalCustomPropertyId = aggRuleId + "_" + entityId + "_" + customPropertyId;
                                        List<String> functionList = propertyIdFunctionList.get(customPropertyId);
                                        for(String function : functionList){
                                            Map<String, Object> adjacentData = new HashMap<>(mapItem);
                                            // For a key with no stored point before startTime, the
                                            // first point in range is paired with a null previous
                                            // value.
                                            Double value = AdjacentUtils.getAdjacent(AdjacentType.of(function), preCustomPropertyIdValue.get(finalCustomPropertyId), currentValue);
                                            adjacentData.put("value", value);
                                            // Time is turned into epoch milliseconds, the same
                                            // form the struct branch writes.
                                            adjacentData.put("time", DateUtil.objToTimeMillis(mapItem.get("time")));
                                            List<Map<String, Object>> dataList = new ArrayList<>();
                                            if(functionDataList.containsKey(function)){
                                                dataList = functionDataList.get(function);
                                            }
                                            dataList.add(adjacentData);
                                            functionDataList.put(function, dataList);
                                        }
                                        preCustomPropertyIdValue.put(finalCustomPropertyId, currentValue);
                                    }
                                }
                            }else {
                                // Struct rows carry one column per property; the time and
                                // entity_id columns are passed over, and any other column not
                                // listed for this rule is ignored.
                                for(Map<String, Object> historyData : historyDataList){
                                    Long timeByData = DateUtil.objToTimeMillis(historyData.get("time"));
                                    for(Map.Entry<String, Object> fieldMap : historyData.entrySet()){
                                        //判断属性ID在不在列表中
                                        String key = fieldMap.getKey();
                                        if("time".equals(key) || "entity_id".equals(key)){
                                            continue;
                                        }
                                        String customPropertyId = fieldMap.getKey();
                                        if(!customPropertyIds.contains(customPropertyId)){
                                            //没有该属性ID，过滤
                                            continue;
                                        }
                                        // A null field stays a null current value: it is passed to
                                        // each function and then becomes the previous value,
                                        // whereas the sequence branch skips empty values.
                                        Double currentValue = null;
                                        if(fieldMap.getValue() != null){
                                            currentValue = Double.parseDouble(fieldMap.getValue().toString());
                                        }
                                        String finalCustomPropertyId = aggRuleId+"_"+entityId+"_"+customPropertyId;
                                        List<String> functionList = propertyIdFunctionList.get(customPropertyId);
                                        for(String function : functionList){
                                            Double value = AdjacentUtils.getAdjacent(AdjacentType.of(function), preCustomPropertyIdValue.get(finalCustomPropertyId), currentValue);
                                            // Output rows are built fresh with only time,
                                            // entity_id, custom_property_id and value, so other
                                            // struct columns are not carried.
                                            Map<String, Object> resultMap = new HashMap<>();
                                            resultMap.put("time", timeByData);
                                            resultMap.put("entity_id", entityId);
                                            resultMap.put("custom_property_id", customPropertyId);
                                            resultMap.put("value", value);
                                            List<Map<String, Object>> dataList = new ArrayList<>();
                                            if(functionDataList.containsKey(function)){
                                                dataList = functionDataList.get(function);
                                            }
                                            dataList.add(resultMap);
                                            functionDataList.put(function,dataList);
                                        }
                                        preCustomPropertyIdValue.put(finalCustomPropertyId, currentValue);
                                    }
                                }
                            }
                            if(historyDataList.size() < limit){
                                hasNext = false;
                            }
                            offset += limit;
                        }
                        //将每次得到的结果聚合
                        for(String function : functionDataList.keySet()){
                            List<Map<String, Object>> aggDataListByFunction = functionDataList.get(function);
                            Map<String,Object> aggDataParams = new HashMap<>();
                            aggDataParams.put("aggDataList", aggDataListByFunction);
                            aggDataParams.put("entityIds", entityIds);
                            aggDataParams.put("customPropertyIds", customPropertyIds);
                            aggDataParams.put("function", function);
                            aggDataParams.put("aggStartTime", startTime);
                            aggDataParams.put("aggEndTime", endTime);
                            aggDataParams.put("aggregationRuleId", aggRuleId);
                            aggDataParams.put("aggregationModelId", aggModelId);
                            List<Map<String, Object>> aggDataList = null;
                            // The stored rule's agg_mode, not the source model's, picks
                            // aggDataSequence or aggDataStruct; a null or empty result adds
                            // nothing.
                            if("sequence".equals(storeAggMode)){
                                //聚合
                                aggDataList = (List<Map<String, Object>>) rs.getMeta().get("iiot_program_user_program").call("aggDataSequence", aggDataParams, false);
                            }else {
                                aggDataList = (List<Map<String, Object>>) rs.getMeta().get("iiot_program_user_program").call("aggDataStruct", aggDataParams, false);
                            }
                            if(aggDataList != null && aggDataList.size() > 0){
                                allAggDataList.addAll(aggDataList);
                            }
                        }
                    }
                    //将allAggDataList存储到聚合规则模型
                    rs.getMeta().get("iiot_ruleengine").call("store", ruleEngineId, allAggDataList);
                }
            }

        }catch(Exception e){
            // SLF4J treats the trailing exception as the throwable, so its stack trace is logged
            // after the five placeholders are filled.
            logger.error("聚合执行插入结果失败,规则引擎id:{}, entityIds:{},adjacentAggPropertiesIdsMap:{},startTime:{},endTime:{}",
                    ruleEngineId,entityIds,adjacentAggPropertiesIdsMap,startTime,endTime,e);
            return false;
        }
        return true;
    }


    /**
     * Seeds previous values for storeAdjacentProcess with the last stored point per entity and
     * property in the 30 days before startTime, keyed "entityId_propertyId", e.g. "e1_p2". Points
     * with a null value are left out, so their key starts absent and the first point in range gets
     * a null previous value.
     */
    public Map getInitLastData(RecordSet rs, String storeModel, List<String> entityIds, List<String> customPropertyIds, Long startTime){
        Map<String, Double> preCustomPropertyIdValue = new HashMap<>();
        //查询前一个月的最后一条数据
        Long beforeOneMonth = startTime - 30 * 24 * 3600 * 1000L;
        List<Map<String, Object>> lastData = (List<Map<String, Object>>) rs.getMeta().get(storeModel).call("last", entityIds, customPropertyIds, beforeOneMonth, startTime);
        if(lastData != null){
            for(Map<String, Object> dataItem : lastData){
                if(dataItem.get("value") == null){
                    continue;
                }
                String finalCustomPropertyId = dataItem.get("entity_id") + "_" + dataItem.get("custom_property_id");
                Double value = Double.parseDouble(dataItem.get("value").toString());
                // If the store returns several points for one key, the one later in the list wins.
                preCustomPropertyIdValue.put(finalCustomPropertyId, value);
            }
        }
        return preCustomPropertyIdValue;
    }

    /**
     * 根据自定义聚合模型名称得到上一个分页的数据
     * @param rs
     * @param storeModel
     * @param aggName
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @return
     */
    public Map getAggInitLastData(RecordSet rs, String storeModel, String aggName, List<String> entityIds, List<String> customPropertyIds, Long startTime){
        // Same 30-day look-back as getInitLastData, but the aggregation model name goes first so
        // the points come from that model's output; aggStoreAdjacent prefixes each returned key
        // with the rule id to match its "rule_entity_property" keys.
        Map<String, Double> preCustomPropertyIdValue = new HashMap<>();
        //查询前一个月的最后一条数据
        Long beforeOneMonth = startTime - 30 * 24 * 3600 * 1000L;
        List<Map<String, Object>> lastData = (List<Map<String, Object>>) rs.getMeta().get(storeModel).call("last", aggName, entityIds, customPropertyIds, beforeOneMonth, startTime);
        if(lastData != null){
            for(Map<String, Object> dataItem : lastData){
                if(dataItem.get("value") == null){
                    continue;
                }
                String finalCustomPropertyId = dataItem.get("entity_id") + "_" + dataItem.get("custom_property_id");
                Double value = Double.parseDouble(dataItem.get("value").toString());
                preCustomPropertyIdValue.put(finalCustomPropertyId, value);
            }
        }
        return preCustomPropertyIdValue;
    }

    /**
     * True when timeByData falls inside any window listed for the entity, both ends inclusive:
     * with windows 1000 to 2000 and 5000 to 6000, times 2000 and 5500 pass and 3000 fails. An
     * entity with no windows fails every point.
     */
    private Boolean checkTimeValid(Map<String, List<Tuple<Long, Long>>> entityIdTimeMap, String entityId, Long timeByData) {
        List<Tuple<Long, Long>> timeTupleByEntity = entityIdTimeMap.get(entityId);
        if(timeTupleByEntity == null || timeTupleByEntity.size() == 0){
            return false;
        }
        for(Tuple<Long, Long> timeByEntity : timeTupleByEntity){
            Long startTimeByEntity = timeByEntity.getItem1();
            Long endTimeByEntity = timeByEntity.getItem2();
            if(timeByData >= startTimeByEntity && timeByData <= endTimeByEntity){
                return true;
            }
        }
        return false;
    }

    /**
     * Previous values are seeded once and then shared across every slice, adjacent measurement and
     * page. Each slice's results from all measurements are stored in one call under ruleId. An
     * exception inside the try returns false after earlier slices were already stored.
     */
    private boolean storeAdjacentProcess(RecordSet rs, String ruleId, List<String> entityIds, Map<String, List<String>> customPropertyIdFunction, Long startTime, Long endTime, List<Map<String, Object>> entityIdTimeList){
        //判断模型是否需要聚合(看有没有ruleid和聚合模型同名的模型)
        RecordSet seriesStoreRs = rs.getMeta().get("time_series_store");
        String storeModel = (String) seriesStoreRs.call("getDefault_store_model");

        // Only the map's keys become the property list for queries; the function lists are read
        // per point.
        List<String> customPropertyIds = customPropertyIdFunction.keySet().stream().collect(Collectors.toList());
        try{
            String aggModelId = ruleId.replaceFirst("aggregation_", "");
            ModelMeta aggModel = AggModelUtil.getModelByOriginId(rs, aggModelId);
            if(aggModel == null){
                return false;
            }
            // The rule model's agg_mode later picks the aggregation call for every function.
            String agg_mode = aggModel.getAttrAsStr("agg_mode");

            //判断上一个月该设备属性有无数据，如果有则取最后一条
            Map<String, Double> preCustomPropertyIdValue = getInitLastData(rs, storeModel, entityIds, customPropertyIds, startTime);

            // 查询全部的 adjacent 属性ids
            List<String> measurements = (List<String>) rs.getMeta().get(storeModel).call("getAdjacentMeasurements");
            // Slice length shrinks as the pairs grow: 3 entities × 5 properties = 15 pairs, which
            // is over 10 but not over 25, giving 10-hour slices; 10 or fewer pairs give 20 hours,
            // and over 100 give 1 hour.
            int entityCustomPropertyIdsCount = entityIds.size() * customPropertyIds.size();
            // 按 满足条件的数量 最大的情况，切割时间段
            int splitHours = 1;
            if(entityCustomPropertyIdsCount > 100){
                splitHours = 1;
            }else if(entityCustomPropertyIdsCount > 100){
                splitHours = 1;
            } else if(entityCustomPropertyIdsCount > 50){
                splitHours = 2;
            }else if(entityCustomPropertyIdsCount > 25){
                splitHours = 4;
            }else if(entityCustomPropertyIdsCount > 10){
                splitHours = 10;
            }else {
                splitHours = 20;
            }
            Map<String, List<Tuple<Long, Long>>> entityIdTimeMap = new HashMap<>();
            // Groups windows by entity id, allowing several per entity; a start_time or end_time
            // that is not a Long fails the cast and the call returns false.
            if(entityIdTimeList != null){
                for(Map<String, Object> entityIdTime: entityIdTimeList){
                    String entityId = entityIdTime.get("entity_id").toString();
                    Long startTimeByCondition = (Long) entityIdTime.get("start_time");
                    Long endTimeByCondition = (Long) entityIdTime.get("end_time");
                    List<Tuple<Long, Long>> timeTupleByEntity = new ArrayList<>();
                    if(entityIdTimeMap.containsKey(entityId)){
                        timeTupleByEntity = entityIdTimeMap.get(entityId);
                    }
                    timeTupleByEntity.add(new Tuple<>(startTimeByCondition, endTimeByCondition));
                    entityIdTimeMap.put(entityId,timeTupleByEntity);
                }
            }
            // 按小时将时间切割
            List<Tuple<Long, Long>> hourTimeList = DateUtil.getHourTimeList(startTime, endTime, splitHours);
            Long count = 0L;
            // 遍历每个小时范围
            for(Tuple<Long, Long> timeItem : hourTimeList){
                // Gathers results from every measurement and page of this slice for a single store
                // call.
                List<Map<String, Object>> allAggDataList = new ArrayList<>();
                // 遍历所有相邻属性
                for(String measurement : measurements){
                    Long startTimePart = timeItem.getItem1();
                    Long endTimePart = timeItem.getItem2();
                    //取出分组条件下时间内的所有数据，遍历
                    Integer limit = 10000;
                    Integer offset = 0;
                    Boolean hasNext = true;
                    //分页查询
                    while (hasNext){
                        // 本次执行需要计算的 一组一组的数据
                        List<Map<String, Object>> historyList = (List<Map<String, Object>>) rs.getMeta().get(storeModel).call("searchDataPage", measurement, entityIds, customPropertyIds, startTimePart, endTimePart, limit, offset);
                        if(historyList == null || historyList.size() == 0){
                            hasNext = false;
                            break;
                        }
                        // 相邻计算函数 : [{ "time": "", "value": ""},{ "time": "", "value": ""},...]
                        Map<String, List<Map<String, Object>>> functionDataList = new HashMap<>();
                        //遍历放入相邻的方法名下
                        for(Map<String, Object> historyItem : historyList){
                            //判断需要运行的相邻的和差积商变化率 (此时需要取出上一组数据，可能会有上一次同步的数据)
                            String customPropertyId = historyItem.get("custom_property_id").toString();
                            String entityId = historyItem.get("entity_id").toString();
                            Long timeByData = DateUtil.objToTimeMillis(historyItem.get("time"));
                            //判断配置文件有无相邻计算函数,没有则跳过 判断数据中取出的customPropertyId和配置文件中的customPropertyId是否一致
                            //取出数据中curent data
                            // 判断值不为空
                            if(customPropertyIdFunction.containsKey(customPropertyId) && historyItem.get("current_value") != null){
                                //判断型合条件时间
                                if(entityIdTimeMap.size() > 0){
                                    Boolean isValidData = checkTimeValid(entityIdTimeMap, entityId, timeByData);
                                    if(!isValidData){
                                        continue;
                                    }
                                }
                                // Removing current_value before the row is copied keeps it out of
                                // every output row, which carry the computed value plus the row's
                                // other fields.
                                Double currentValue = Double.parseDouble(historyItem.remove("current_value").toString());
                                //从配置种取出相邻计算函数，存入数组
                                // 4_0100 : [dif, adj]
                                List<String> functionList = customPropertyIdFunction.get(customPropertyId);
                                // Same key shape as getInitLastData, so the seeded value is found
                                // for the first point in range.
                                String finalCustomPropertyId = entityId + "_" + customPropertyId;
                                //遍历相邻计算函数组装数据
                                for(String function : functionList){
                                    Map<String, Object> adjacentData = new HashMap<>(historyItem);
                                    // Every function reads the same previous value, because it is
                                    // only replaced after this loop; previous 10 and current 12
                                    // give each function the pair (10, 12), and the next point
                                    // then pairs with 12.
                                    adjacentData.put("value", AdjacentUtils.getAdjacent(AdjacentType.of(function), preCustomPropertyIdValue.get(finalCustomPropertyId), currentValue));
                                    List<Map<String, Object>> dataList = new ArrayList<>();
                                    if(functionDataList.containsKey(function)){
                                        dataList = functionDataList.get(function);
                                    }
                                    dataList.add(adjacentData);
                                    functionDataList.put(function, dataList);
                                }
                                //记录上一个数据的current data
                                preCustomPropertyIdValue.put(finalCustomPropertyId, currentValue);

                            }
                        }
                        // Advanced before aggregating; this page is already in historyList, so the
                        // order has no effect on it.
                        offset += limit;
                        // 本次方法一页数据的 相邻属性的结果
                        for(String function : functionDataList.keySet()){
                            //将每次得到的结果聚合
                            List<Map<String, Object>> aggDataListByFunction = functionDataList.get(function);
                            Map<String,Object> aggDataParams = new HashMap<>();
                            aggDataParams.put("aggDataList", aggDataListByFunction);
                            aggDataParams.put("entityIds", entityIds);
                            aggDataParams.put("customPropertyIds", customPropertyIds);
                            aggDataParams.put("function", function);
                            aggDataParams.put("aggStartTime", startTime);
                            aggDataParams.put("aggEndTime", endTime);
                            // sequence 方式聚合
                            if("sequence".equals(agg_mode)){
                                //聚合
                                List<Map<String, Object>> aggDataList = (List<Map<String, Object>>) rs.getMeta().get("iiot_program_user_program").call("aggDataSequence", aggDataParams, false);
                                if(aggDataList.size() > 0){
                                    allAggDataList.addAll(aggDataList);
                                }
                            }else {
                                // 把结果 append
                                List<Map<String, Object>> aggDataList = (List<Map<String, Object>>) rs.getMeta().get("iiot_program_user_program").call("aggDataStruct", aggDataParams, false);
                                if(aggDataList.size() > 0){
                                    allAggDataList.addAll(aggDataList);
                                }
                            }
                        }

                        // 记录一页数据的总记录条数
                        if(historyList.size() < limit){
                            hasNext = false;
                        }
                        count += historyList.size();
                    }
                }

                //将allAggDataList存储到聚合规则模型
                rs.getMeta().get("iiot_ruleengine").call("store", ruleId, allAggDataList);
            }
            return true;
        }catch(Exception e){
            logger.error("聚合执行插入结果失败,规则引擎id:{}, entityIds:{},customPropertyIds:{},startTime:{},endTime:{}",
                    ruleId,entityIds,customPropertyIds,startTime,endTime,e);
            return false;
        }
    }

}
