/*
 * Computes adjacent-value functions (the function names are resolved by AdjacentType.of and
 * evaluated by AdjacentUtils.getAdjacent on a previous and a current value) and hands the results
 * to the iiot_ruleengine store. storeAdjacent and storeAdjacentTimeList both go through
 * storeAdjacentProcess, which pages raw rows from the default time-series store for each time
 * slice and measurement, optionally keeping only rows inside per-entity time windows.
 * aggStoreAdjacent does the same over aggregated rows read from each aggregation rule's
 * destination data model, for one entity at a time. Both paths keep a map keyed
 * "entityId_customPropertyId" that holds the last value seen, seeded from the store before the
 * start time and carried from page to page and slice to slice, so rows are chained in the order
 * the queries return them. Results are grouped by function, reshaped by iiot_program_user_program
 * (sequence or struct form, chosen by the rule's agg_mode), and stored once per slice.
 */
package com.lanrilor.iiot.apps.ruleengine.model.main;

import com.lanrilor.iiot.apps.ruleengine.common.AdjacentType;
import com.lanrilor.iiot.apps.ruleengine.common.AdjacentUtils;
import com.lanrilor.iiot.apps.ruleengine.common.AggModelUtil;
import com.lanrilor.iiot.apps.ruleengine.common.DateUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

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
 * Registered with the SDK as a data-type model under the name iiot_ruleengine_adjacent.
 */
@SDK.Model(name = "iiot_ruleengine_adjacent", displayName = "规则引擎-相邻和、差、积、变化率等存储", displayFormat = "{name}", isAutoLog = Bool.True, type = SDK.Model.ModelType.Data)
public class RuleEngineAdjacent extends Model {
    /**
     * Used only by the two catch blocks, which log the failed run's inputs together with the
     * exception.
     */
    private static final Logger logger = LoggerFactory.getLogger(RuleEngineAdjacent.class);

    /**
     * Runs without per-entity time windows: passing null leaves entityIdTimeMap empty, so every
     * row in the time range whose property has configured functions is processed.
     */
    public Boolean storeAdjacent(RecordSet rs, String ruleId, List<String> entityIds,
                                 Map<String, List<String>> customPropertyIdFunction, Long startTime, Long endTime) {
        return storeAdjacentProcess(rs, ruleId, entityIds, customPropertyIdFunction, startTime, endTime, null);
    }


    public Boolean storeAdjacentTimeList(RecordSet rs, String ruleId, List<String> entityIds,
                                         Map<String, List<String>> customPropertyIdFunction, Long startTime, Long endTime,
                                         List<Map<String, Object>> entityIdTimeList) {
        // An empty or missing window list reports success without querying anything; passing it on
        // instead would leave entityIdTimeMap empty and process every row in the range.
        if (entityIdTimeList == null || entityIdTimeList.size() == 0) {
            return true;
        }
        return storeAdjacentProcess(rs, ruleId, entityIds, customPropertyIdFunction, startTime, endTime, entityIdTimeList);
    }

    /**
     * 执行插入聚合结果
     *
     * @param ruleEngineId 计算规则id
     */
    public Boolean aggStoreAdjacent(RecordSet rs, String ruleEngineId, List<String> entityIds,
                                    Map<String, Map<String, List<String>>>
                                            adjacentAggPropertiesIdsMap, Long startTime, Long endTime) {
        // adjacentAggPropertiesIdsMap maps aggregation rule id to (custom property id to list of
        // function names); every exception in the body is logged and turned into a false return.
        try {
            //1 规则id是规则引擎id，不是聚合规则id
            String storeAggModelId = ruleEngineId.replaceFirst("aggregation_", "");
            ModelMeta storeAggModel = AggModelUtil.getModelByOriginId(rs, storeAggModelId);
            // With no matching model nothing is read or stored and the caller gets false.
            if (storeAggModel == null) {
                return false;
            }
            //序列化/结构体
            String storeAggMode = storeAggModel.getAttrAsStr("agg_mode");
            storeAggModel.getAttrAsStr("aggregation_rule_id");
            storeAggModel.getName();
            //设备模型id
            String modelId = storeAggModel.getAttrAsStr("model_id");
            //聚合结果插入位置
            Map<String, Object> storeDestStore = (Map<String, Object>) storeAggModel.getAttr("dest_store");
            // Only the presence of dest_store is checked here; the destination of each aggregation
            // rule is read separately below.
            if (storeDestStore == null) {
                return false;
            }
            //按小时拆分
            int splitHours = 1;
            // Slices are always one hour in this path, unlike storeAdjacentProcess, which widens
            // them when few entity/property pairs are involved.
            List<Tuple<Long, Long>> hourTimeList = DateUtil.getHourTimeList(startTime, endTime, splitHours);
            //默认tsdb存储实现服务名称
            String storeModel = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
            //key为：设备id_自定义属性id value为属性上一个值
            Map<String, Double> preCustomPropertyIdValue = new HashMap<>();

            //分割好的时间段
            for (Tuple<Long, Long> timeItem : hourTimeList) {
                //所有的设备数据
                for (String entityId : entityIds) {
                    Long startTimePart = timeItem.getItem1();
                    Long endTimePart = timeItem.getItem2();
                    // Collects the converted results of every aggregation rule for this entity and
                    // slice; it is stored in one call after the rule loop.
                    List<Map<String, Object>> allAggDataList = new ArrayList<>();
                    //3 规则id为设备独立，还是类型一个数据
                    for (String aggRuleId : adjacentAggPropertiesIdsMap.keySet()) {
                        //key为相邻和、差、积、变化率、平均上升（下降）速率等函数，value为该函数处理后的数据
                        Map<String, List<Map<String, Object>>> functionDataList = new HashMap<>();
                        //4 聚合setting id为设备独立，还是设备共享
                        //a.设备独立聚合rule id
                        String aggModelId = AggModelUtil.getAggModelId(modelId, aggRuleId, entityId);
                        //能找到则使用，找不到则使用设备共性
                        ModelMeta aggModel = AggModelUtil.getModelByOriginId(rs, aggModelId);
                        if (aggModel == null) {
                            //b.设备共性（找不到)
                            aggModelId = AggModelUtil.getAggModelId(modelId, aggRuleId, null);
                            aggModel = AggModelUtil.getModelByOriginId(rs, aggModelId);
                            if (aggModel == null) {
                                // Neither model exists, so this rule is skipped for this entity
                                // and no previous values are loaded for it.
                                continue;
                            }
                        }
                        //聚合结果插入位置
                        Map<String, Object> destStore = (Map<String, Object>) aggModel.getAttr("dest_store");
                        if (destStore == null) {
                            // Without a destination there is no data model to read from, so the
                            // rule is skipped.
                            continue;
                        }
                        Map<String, List<String>> propertyIdFunctionList = adjacentAggPropertiesIdsMap.get(aggRuleId);
                        List<String> customPropertyIds = propertyIdFunctionList.keySet().stream().collect(Collectors.toList());
                        customPropertyIds = customPropertyIds.stream().distinct().collect(Collectors.toList());
                        //首个时间段以该聚合模型在开始时间前的最后值作为上一个值
                        if (startTimePart.equals(startTime)) {
                            preCustomPropertyIdValue.putAll(getAggInitLastData(rs, storeModel, aggModel.getName(),
                                    Arrays.asList(entityId), customPropertyIds, startTime));
                        }

                        //获取该汇聚规则对应的聚合方式：序列化还是结构体
                        String aggMode = aggModel.getAttrAsStr("agg_mode");
                        //目的数据模型名称
                        String dataModelName =
                                (String) rs.getMeta().get("iiot_aggregation_rule").call("getDataModelName",
                                                                                        destStore);

                        // Rows are limited to this entity, model and rule, with time from the
                        // slice start inclusive to the slice end exclusive, so adjoining slices do
                        // not share rows.
                        Filter filterAggData = Filter.equal("entity_id", entityId);
                        //设备模型id
                        filterAggData.and(Filter.equal("model_id", modelId));
                        filterAggData.and(Filter.equal("aggregation_rule_id", aggRuleId));
                        filterAggData.and(Filter.greaterOrEqual("time",
                                                                DateUtil.formatDateSeconds(startTimePart)));
                        filterAggData.and(Filter.less("time", DateUtil.formatDateSeconds(endTimePart)));
                        //聚合值模型结构：序列化/结构体
                        if ("sequence".equals(aggMode)) {
                            filterAggData.and(Filter.in("custom_property_id", customPropertyIds));
                        }

                        // Pages of 10000 rows: an empty page stops at once and a page shorter than
                        // the limit is the last one, e.g. 25000 rows are read at offsets 0, 10000
                        // and 20000, the last returning 5000.
                        Integer limit = 10000;
                        Integer offset = 0;
                        Boolean hasNext = true;
                        while (hasNext) {
                            List<Map<String, Object>> historyDataList =
                                    (List<Map<String, Object>>) rs.getMeta().get(dataModelName).call("searchData",
                                                                                                     filterAggData,
                                                                                                     Arrays.asList("*"),
                                                                                                     limit, offset,
                                                                                                     "time");
                            if (historyDataList == null || historyDataList.size() == 0) {
                                hasNext = false;
                                break;
                            }
                            // 获取有配置相邻的属性
                            if ("sequence".equals(aggMode)) {
                                // Rows are chained in the order searchData returns them, each one
                                // becoming the previous value for the next row of the same key.
                                for (Map<String, Object> mapItem : historyDataList) {
                                    //对象value没有值，跳过
                                    if (mapItem.get("value") == null
                                            || StringUtils.isBlank(mapItem.get("value").toString())) {
                                        continue;
                                    }
                                    String customPropertyId = (String) mapItem.get("custom_property_id");
                                    //未配置相邻计算的属性跳过
                                    if (!customPropertyIds.contains(customPropertyId)) {
                                        continue;
                                    }
                                    //当前值：前置处理+相邻和、差、积、变化率等计算
                                    mapItem.remove("id");
                                    // A non-numeric value throws NumberFormatException, which the
                                    // outer catch turns into a false return for the whole run.
                                    Double currentValue = Double.parseDouble(mapItem.get("value").toString());
                                    // Previous values are kept per entity and property, e.g.
                                    // "dev1_temp", so two entities with the same property never
                                    // chain together.
                                    String finalCustomPropertyId = entityId + "_" + customPropertyId;
                                    //遍历该属性配置的相邻计算函数
                                    List<String> functionList = propertyIdFunctionList.get(customPropertyId);
                                    for (String function : functionList) {
                                        // Each function gets its own copy of the row, so writing
                                        // one function's value does not overwrite another's.
                                        Map<String, Object> adjacentData = new HashMap<>(mapItem);
                                        // When no earlier value is known for the key, getAdjacent
                                        // receives null as the previous value.
                                        Double value = AdjacentUtils.getAdjacent(AdjacentType.of(function),
                                                                                 preCustomPropertyIdValue.get(
                                                                                         finalCustomPropertyId),
                                                                                 currentValue);
                                        adjacentData.put("value", value);
                                        adjacentData.put("time",
                                                         DateUtil.objToTimeMillis(mapItem.get("time")));
                                        List<Map<String, Object>> dataList = new ArrayList<>();
                                        // The list for a function is created on first use and
                                        // grown afterwards, giving one list per function across
                                        // all pages.
                                        if (functionDataList.containsKey(function)) {
                                            dataList = functionDataList.get(function);
                                        }
                                        dataList.add(adjacentData);
                                        functionDataList.put(function, dataList);
                                    }
                                    // The previous value is replaced only after every function has
                                    // run, so all functions for this row see the same previous
                                    // value.
                                    preCustomPropertyIdValue.put(finalCustomPropertyId, currentValue);
                                }
                            } else {
                                //相邻计算结果放到key为function的value
                                for (Map<String, Object> historyData : historyDataList) {
                                    // Struct rows carry time, entity_id and one column per
                                    // property, so each configured column yields its own result
                                    // record.
                                    Long timeByData = DateUtil.objToTimeMillis(historyData.get("time"));
                                    for (Map.Entry<String, Object> fieldMap : historyData.entrySet()) {
                                        String key = fieldMap.getKey();
                                        //除time和entity_id外的字段都是属性
                                        if ("time".equals(key) || "entity_id".equals(key)) {
                                            continue;
                                        }
                                        String customPropertyId = fieldMap.getKey();
                                        //未配置相邻计算或没有值的属性跳过
                                        if (!customPropertyIds.contains(customPropertyId)
                                                || fieldMap.getValue() == null) {
                                            continue;
                                        }
                                        //当前值：前置处理+相邻和、差、积、变化率等计算
                                        Double currentValue = Double.parseDouble(fieldMap.getValue().toString());
                                        String finalCustomPropertyId = entityId + "_" + customPropertyId;
                                        //遍历该属性配置的相邻计算函数
                                        List<String> functionList = propertyIdFunctionList.get(customPropertyId);
                                        for (String function : functionList) {
                                            Double value = AdjacentUtils.getAdjacent(AdjacentType.of(function),
                                                                                     preCustomPropertyIdValue.get(
                                                                                             finalCustomPropertyId),
                                                                                     currentValue);
                                            //一旦计算，将当前属性作为下个属性的相邻值
                                            preCustomPropertyIdValue.put(customPropertyId, currentValue);
                                            // Each struct column is reshaped into a record with
                                            // time, entity_id, custom_property_id and value,
                                            // matching the layout of the sequence results.
                                            Map<String, Object> resultMap = new HashMap<>();
                                            resultMap.put("time", timeByData);
                                            resultMap.put("entity_id", entityId);
                                            resultMap.put("custom_property_id", customPropertyId);
                                            resultMap.put("value", value);
                                            List<Map<String, Object>> dataList = new ArrayList<>();
                                            if (functionDataList.containsKey(function)) {
                                                dataList = functionDataList.get(function);
                                            }
                                            dataList.add(resultMap);
                                            functionDataList.put(function, dataList);
                                        }
                                        // The chain value is updated after all functions, as in
                                        // the sequence branch.
                                        preCustomPropertyIdValue.put(finalCustomPropertyId, currentValue);
                                    }
                                }
                            }

                            if (historyDataList.size() < limit) {
                                hasNext = false;
                            }
                            // The offset grows by the full limit even after a short page, which is
                            // harmless because hasNext is already false.
                            offset = offset + limit;
                        }

                        //转换聚合结果格式,相邻结果值是跟其他聚合数据一起插入的
                        for (String function : functionDataList.keySet()) {
                            List<Map<String, Object>> aggDataListByFunction = functionDataList.get(function);
                            //聚合数据
                            Map<String, Object> aggDataParams = new HashMap<>();
                            aggDataParams.put("aggDataList", aggDataListByFunction);
                            // The whole run's entityIds and time range are passed, along with the
                            // ids of the rule and of the aggregation model actually found.
                            aggDataParams.put("entityIds", entityIds);
                            aggDataParams.put("customPropertyIds", customPropertyIds);
                            aggDataParams.put("function", function);
                            aggDataParams.put("aggStartTime", startTime);
                            aggDataParams.put("aggEndTime", endTime);
                            aggDataParams.put("aggregationRuleId", aggRuleId);
                            aggDataParams.put("aggregationModelId", aggModelId);

                            List<Map<String, Object>> aggDataList = null;
                            // The rule engine model's agg_mode picks the conversion, regardless of
                            // how the source rows were laid out.
                            if ("sequence".equals(storeAggMode)) {
                                aggDataList = (List<Map<String, Object>>) rs.getMeta().get("iiot_program_user_program")
                                        .call("aggDataSequence", aggDataParams, false);
                            } else {
                                aggDataList = (List<Map<String, Object>>) rs.getMeta().get("iiot_program_user_program")
                                        .call("aggDataStruct", aggDataParams, false);
                            }
                            // A null or empty conversion result adds nothing.
                            if (aggDataList != null && aggDataList.size() > 0) {
                                allAggDataList.addAll(aggDataList);
                            }
                        }
                    }
                    //所有设备数据插入
                    rs.getMeta().get("iiot_ruleengine").call("store", ruleEngineId, allAggDataList);
                }
            }
        } catch (Exception e) {
            // An exception ends the remaining slices and entities; store calls already made for
            // earlier ones are not undone here.
            logger.error("聚合执行插入结果失败,规则引擎id:{}, entityIds:{},adjacentAggPropertiesIdsMap:{},startTime:{},endTime:{}",
                         ruleEngineId, entityIds, adjacentAggPropertiesIdsMap, startTime, endTime, e);
            return false;
        }
        return true;
    }

    /**
     * Reads the last stored values of the given entities and properties in the 30 days before
     * startTime and keys them as "entityId_customPropertyId"; rows with a null value are skipped
     * and a later row with the same key overwrites an earlier one.
     */
    public Map getInitLastData(RecordSet rs, String storeModel, List<String> entityIds, List<String> customPropertyIds,
                               Long startTime) {
        //key为：设备id_自定义属性id value为属性上一个值
        Map<String, Double> preCustomPropertyIdValue = new HashMap<>();
        //当前时间前一个月
        Long beforeOneMonth = startTime - 2592000000L;
        List<Map<String, Object>> lastData = (List<Map<String, Object>>) rs.getMeta().get(storeModel).call("last",
                                                                                                            entityIds,
                                                                                                            customPropertyIds,
                                                                                                            beforeOneMonth,
                                                                                                            startTime);
        // A null result gives an empty map, so each key's first row is computed with a null
        // previous value.
        if (lastData != null) {
            for (Map<String, Object> dataItem : lastData) {
                if (dataItem.get("value") == null) {
                    continue;
                }
                String finalCustomPropertyId =
                        dataItem.get("entity_id") + "_" +
                                dataItem.get("custom_property_id");
                Double value = Double.parseDouble(dataItem.get("value").toString());
                preCustomPropertyIdValue.put(finalCustomPropertyId, value);
            }
        }
        return preCustomPropertyIdValue;
    }

    /**
     * Same as getInitLastData, except that the aggregation model name is passed to "last" as an
     * extra first argument, so values come from that model's aggregated data.
     */
    public Map getAggInitLastData(RecordSet rs, String storeModel, String aggName, List<String> entityIds,
                                  List<String> customPropertyIds, Long startTime) {
        //key为：设备id_自定义属性id value为属性上一个值
        Map<String, Double> preCustomPropertyIdValue = new HashMap<>();
        //当前时间前一个月
        Long beforeOneMonth = startTime - 2592000000L;
        List<Map<String, Object>> lastData = (List<Map<String, Object>>) rs.getMeta().get(storeModel).call("last",
                                                                                                            aggName,
                                                                                                            entityIds,
                                                                                                            customPropertyIds,
                                                                                                            beforeOneMonth,
                                                                                                            startTime);
        if (lastData != null) {
            for (Map<String, Object> dataItem : lastData) {
                if (dataItem.get("value") == null) {
                    continue;
                }
                String finalCustomPropertyId =
                        dataItem.get("entity_id") + "_" +
                                dataItem.get("custom_property_id");
                // A non-numeric stored value throws here; in aggStoreAdjacent that is caught and
                // the run returns false.
                Double value = Double.parseDouble(dataItem.get("value").toString());
                preCustomPropertyIdValue.put(finalCustomPropertyId, value);
            }
        }
        return preCustomPropertyIdValue;
    }

    /**
     * True when the entity has at least one window containing the time, both ends inclusive; e.g.
     * with window [1000, 2000], 2000 passes and 2001 does not. An entity with no windows always
     * fails.
     */
    private Boolean checkTimeValid(Map<String, List<Tuple<Long, Long>>> entityIdTimeMap, String entityId,
                                   Long timeByData) {
        List<Tuple<Long, Long>> timeTupleByEntity = entityIdTimeMap.get(entityId);
        if (timeTupleByEntity == null || timeTupleByEntity.size() == 0) {
            return false;
        }
        for (Tuple<Long, Long> timeByEntity : timeTupleByEntity) {
            Long startTimeByEntity = timeByEntity.getItem1();
            Long endTimeByEntity = timeByEntity.getItem2();
            if (timeByData >= startTimeByEntity && timeByData <= endTimeByEntity) {
                return true;
            }
        }
        return false;
    }

    private boolean storeAdjacentProcess(RecordSet rs, String ruleId, List<String> entityIds,
                                         Map<String, List<String>> customPropertyIdFunction,
                                         Long startTime, Long endTime, List<Map<String, Object>> entityIdTimeList) {
        // These two calls run outside the try block, so their exceptions reach the caller instead
        // of becoming a false return.
        RecordSet seriesStoreRs = rs.getMeta().get("time_series_store");
        //默认tsdb存储实现服务名称
        String storeModel = (String) seriesStoreRs.call("getDefault_store_model");
        try {
            //1 规则id是规则引擎id，不是聚合规则id
            String aggModelId = ruleId.replaceFirst("aggregation_", "");
            ModelMeta aggModel = AggModelUtil.getModelByOriginId(rs, aggModelId);
            if (aggModel == null) {
                return false;
            }
            //序列化/结构体
            String agg_mode = aggModel.getAttrAsStr("agg_mode");
            // The function map's keys are the properties queried; values of other properties are
            // never requested.
            List<String> customPropertyIds = customPropertyIdFunction.keySet().stream().collect(Collectors.toList());

            //key为：设备id_自定义属性id value为属性上一个值
            Map<String, Double> preCustomPropertyIdValue =
                    getInitLastData(rs, storeModel, entityIds, customPropertyIds, startTime);

            // 原始measurement可能多个
            List<String> measurements =
                    (List<String>) rs.getMeta().get(storeModel).call("getAdjacentMeasurements");
            //按小时拆分
            int entityCustomPropertyIdsCount = entityIds.size() * customPropertyIds.size();
            int splitHours = 1;
            if (entityCustomPropertyIdsCount > 100) {
                splitHours = 1;
            } else if (entityCustomPropertyIdsCount > 100) {
                splitHours = 1;
            } else if (entityCustomPropertyIdsCount > 50) {
                splitHours = 2;
            } else if (entityCustomPropertyIdsCount > 25) {
                splitHours = 4;
            } else if (entityCustomPropertyIdsCount > 10) {
                splitHours = 10;
            } else {
                splitHours = 20;
            }
            //key是设备id，value是有效时间段集合 开始时间为key:start_time,结束时间是key:end_time
            Map<String, List<Tuple<Long, Long>>> entityIdTimeMap = new HashMap<>();
            if (entityIdTimeList != null) {
                for (Map<String, Object> entityIdTime : entityIdTimeList) {
                    String entityId = entityIdTime.get("entity_id").toString();
                    // start_time and end_time are cast to Long, so a value of any other type
                    // throws ClassCastException, which ends the run with false.
                    Long startTimeByCondition = (Long) entityIdTime.get("start_time");
                    Long endTimeByCondition = (Long) entityIdTime.get("end_time");
                    List<Tuple<Long, Long>> timeTupleByEntity = new ArrayList<>();
                    if (entityIdTimeMap.containsKey(entityId)) {
                        timeTupleByEntity = entityIdTimeMap.get(entityId);
                    }
                    timeTupleByEntity.add(new Tuple<Long, Long>(startTimeByCondition, endTimeByCondition));
                    entityIdTimeMap.put(entityId, timeTupleByEntity);
                }
            }
            List<Tuple<Long, Long>> hourTimeList = DateUtil.getHourTimeList(startTime, endTime, splitHours);
            Long count = 0L;
            //分割好的时间段
            for (Tuple<Long, Long> timeItem : hourTimeList) {
                // One list per slice gathers results from every measurement and page, and it is
                // stored in a single call at the end of the slice.
                List<Map<String, Object>> allAggDataList = new ArrayList<>();
                for (String measurement : measurements) {
                    Long startTimePart = timeItem.getItem1();
                    Long endTimePart = timeItem.getItem2();
                    Integer limit = 10000;
                    Integer offset = 0;
                    Boolean hasNext = true;
                    // Same paging scheme as aggStoreAdjacent: 10000 rows per call, stopping on an
                    // empty page or a page shorter than the limit.
                    while (hasNext) {
                        List<Map<String, Object>> historyList =
                                (List<Map<String, Object>>) rs.getMeta().get(storeModel).call("searchDataPage",
                                                                                              measurement, entityIds,
                                                                                              customPropertyIds,
                                                                                              startTimePart,
                                                                                              endTimePart, limit,
                                                                                              offset);
                        if (historyList == null || historyList.size() == 0) {
                            break;
                        }
                        //key为相邻和、差、积、变化率、平均上升（下降）速率等函数，value为该函数处理后的数据
                        Map<String, List<Map<String, Object>>> functionDataList = new HashMap<>();
                        // 获取有配置相邻的属性
                        for (Map<String, Object> historyItem : historyList) {
                            // toString means a row without custom_property_id or entity_id throws
                            // and ends the run with false.
                            String customPropertyId = historyItem.get("custom_property_id").toString();
                            String entityId = historyItem.get("entity_id").toString();
                            //当前数据的时间
                            Long timeByData = DateUtil.objToTimeMillis(historyItem.get("time"));
                            //只处理配置了相邻计算且有当前值的属性
                            if (customPropertyIdFunction.containsKey(customPropertyId)
                                    && historyItem.get("current_value") != null) {
                                //规则存在是按设备聚合，不是设备和属性组合
                                if (entityIdTimeMap.size() > 0) {
                                    //如果设备id不存在，或者时间验证没有成功，则不进行下面数据处理
                                    //验证当前数据的时间是否满足对应设备id的时间
                                    Boolean isValidData = checkTimeValid(entityIdTimeMap, entityId, timeByData);
                                    if (!isValidData) {
                                        continue;
                                    }
                                }
                                //当前值：前置处理+相邻和、差、积、变化率等计算
                                Double currentValue =
                                        Double.parseDouble(historyItem.remove("current_value").toString());
                                //获取所有相邻计算方式
                                List<String> functionList = customPropertyIdFunction.get(customPropertyId);
                                String finalCustomPropertyId = entityId + "_" + customPropertyId;
                                //遍历该属性配置的相邻计算函数
                                for (String function : functionList) {
                                    // A separate copy per function keeps each function's value
                                    // apart.
                                    Map<String, Object> adjacentData = new HashMap<>(historyItem);
                                    adjacentData.put("value",
                                                     AdjacentUtils.getAdjacent(AdjacentType.of(function),
                                                                               preCustomPropertyIdValue.get(
                                                                                       finalCustomPropertyId),
                                                                               currentValue));
                                    List<Map<String, Object>> dataList = new ArrayList<>();
                                    if (functionDataList.containsKey(function)) {
                                        dataList = functionDataList.get(function);
                                    }
                                    dataList.add(adjacentData);
                                    functionDataList.put(function, dataList);
                                }
                                // Updated after all functions so they share one previous value,
                                // and before the next row, which may belong to the same key.
                                preCustomPropertyIdValue.put(finalCustomPropertyId, currentValue);
                            }
                        }

                        // Advanced before conversion; the loop still ends through the short-page
                        // check below.
                        offset = offset + limit;
                        //转换聚合结果格式,相邻结果值是跟其他聚合数据一起插入的
                        for (String function : functionDataList.keySet()) {
                            List<Map<String, Object>> aggDataListByFunction = functionDataList.get(function);
                            //聚合数据
                            Map<String, Object> aggDataParams = new HashMap<>();
                            aggDataParams.put("aggDataList", aggDataListByFunction);
                            aggDataParams.put("entityIds", entityIds);
                            aggDataParams.put("customPropertyIds", customPropertyIds);
                            aggDataParams.put("function", function);
                            aggDataParams.put("aggStartTime", startTime);
                            aggDataParams.put("aggEndTime", endTime);
                            // The aggregation model's agg_mode chooses whether results are
                            // converted into sequence or struct form.
                            if ("sequence".equals(agg_mode)) {
                                List<Map<String, Object>> aggDataList =
                                        (List<Map<String, Object>>) rs.getMeta().get("iiot_program_user_program")
                                                .call("aggDataSequence", aggDataParams, false);
                                if (aggDataList.size() > 0) {
                                    allAggDataList.addAll(aggDataList);
                                }
                            } else {
                                List<Map<String, Object>> aggDataList =
                                        (List<Map<String, Object>>) rs.getMeta().get("iiot_program_user_program")
                                                .call("aggDataStruct", aggDataParams, false);
                                if (aggDataList.size() > 0) {
                                    allAggDataList.addAll(aggDataList);
                                }
                            }
                        }
                        // A page smaller than the limit is the last one for this measurement and
                        // slice.
                        if (historyList.size() < limit) {
                            hasNext = false;
                        }
                        count += historyList.size();
                    }
                }
                //所有设备数据插入
                rs.getMeta().get("iiot_ruleengine").call("store", ruleId, allAggDataList);
            }
        } catch (Exception e) {
            // The function map is logged in the customPropertyIds slot; any exception ends the
            // remaining slices with false.
            logger.error("聚合执行插入结果失败,规则引擎id:{}, entityIds:{},customPropertyIds:{},startTime:{},endTime:{}", ruleId,
                         entityIds, customPropertyIdFunction, startTime, endTime, e);
            return false;
        }
        return true;
    }

}
