/*
 * Serves reads and writes of entity property history held in a time-series store. Each public
 * method finds the store record set by asking RS_STORE for its default store model name and
 * looking that name up in rs's meta. Values are split across four measurements by data type:
 * string, int (for Integer and Long), double and boolean. Multi-type reads either work out from
 * property metadata which measurements apply, or query all four and merge the rows. Store replies
 * arrive as items holding a tags map (entity_id, custom_property_id) and a values list, which the
 * methods flatten into plain maps with a reformatted time field.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.lanrilor.iiot.apps.thing.common.DataUtil2;
import com.lanrilor.iiot.apps.thing.common.DateUtil;
import com.lanrilor.iiot.apps.thing.common.HistoryTagLimitUtils;
import com.lanrilor.iiot.apps.thing.common.PropertyUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_thing_entity_history_tagvalue", parent = "iiot_thing_entity_history_tagvalue")
public class HistoryTagValueForThreePart extends Model {
    private static final Logger logger = LoggerFactory.getLogger(HistoryTagValueForThreePart.class);


    /**
     * 历史数据查询
     *
     * @param propertyPaths 物实体属性完整路径列表，格式为 entityId.propertyId
     * @return 按物实体id归集的查询结果
     */
    @SDK.MethodService(description = "\u5386\u53f2\u5de5\u51b5\u67e5\u8be2")
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, List<Map<String, Object>>>> searchHistoryData(RecordSet rs, List<String> propertyPaths, String startTime, String endTime, Integer limit, Integer offset) {
        // Rejects a null list, an empty list, or more than 100000 paths before any parsing. The
        // bound is inclusive, so exactly 100000 paths are accepted.
        if (CollectionUtils.isEmpty(propertyPaths) || propertyPaths.size() > 100000) {
            throw new AppException("propertyPaths\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u4e14\u4e0d\u80fd\u8d85\u8fc7100000\u4e2a");
        }

        // A missing or non-positive limit starts at 1000000, which the next step may lower.
        if (limit == null || limit <= 0) {
            limit = 1000000;
        }
        // The ceiling depends only on how many paths were requested. Whatever HistoryTagLimitUtils
        // returns for that count caps the limit, so callers can ask for fewer rows but never more
        // than this value.
        final int tagLimit = HistoryTagLimitUtils.getHistoryTagLimit(propertyPaths.size());
        if (limit > tagLimit) {
            limit = tagLimit;
        }
        // 将物实体属性路径列表按物实体归集
        Map<String, Set<String>> entityPropertiesMap = new HashMap<>();
        // Groups property ids by entity so the store is queried once per entity rather than once
        // per path. The HashSet drops repeats, e.g. ["e1.p1","e1.p1","e1.p2","e2.p1"] becomes
        // {e1=[p1,p2], e2=[p1]}.
        for (String propertyPath : propertyPaths) {
            // StringUtils.split treats adjacent dots as one and drops empty tokens. So "e1..p1"
            // and ".e1.p1" both give [e1, p1] and are accepted, while "e1" or "e1.p1.x" fail the
            // length check below.
            String[] entityProperty = StringUtils.split(propertyPath, ".");
            if (ArrayUtils.isEmpty(entityProperty) || entityProperty.length != 2) {
                throw new AppException("propertyPaths\u5fc5\u987b\u4e3a\u5b8c\u6574\u8def\u5f84\uff1aentityId.propertyId");
            }
            final String entityId = entityProperty[0];
            final String propertyId = entityProperty[1];
            entityPropertiesMap.computeIfAbsent(entityId, p -> new HashSet<>())
                    .add(propertyId);
        }

        // 根据 startTime 和 endTime 生成时间区间过滤器
        Filter timeFilter = Filter.greater("basic_time", startTime).and(Filter.lessOrEqual("basic_time", endTime));

        Map<String, Map<String, List<Map<String, Object>>>> results = new HashMap<>();
        for (Map.Entry<String, Set<String>> entry : entityPropertiesMap.entrySet()) {
            final String entityId = entry.getKey();

            // One searchByCondition call per entity combines three conditions: entity_id equal,
            // custom_property_id in that entity's set, and the shared window, which is strictly
            // after startTime and up to and including endTime. Limit and offset apply to each
            // entity's call separately, so the total row count can reach limit times the number of
            // entities.
            Map<String, List<Map<String, Object>>> result = (Map<String, List<Map<String, Object>>>) rs.call("searchByCondition",
                    Filter.equal("entity_id", entityId)
                            .and(Filter.in("custom_property_id", new ArrayList<>(entry.getValue()))).and(timeFilter)
                    , null, limit, offset, "", null);
            // The outer map is keyed by entity id, and its iteration order follows the HashMap
            // rather than the order of propertyPaths.
            results.put(entityId, result);
        }
        return results;
    }


    /**
     * Splits each row into tags and fields and writes them all with one batchInsert into the named
     * measurement of the default store. Any failure during the store lookup or the insert is
     * logged and rethrown as an AppException, so the method either returns true or throws.
     */
    @SDK.MethodService(description = "\u4fdd\u5b58\u6307\u5b9a\u6570\u636e\u5230\u6307\u5b9a\u8868\uff0c\u4ec5\u9650\u4e8einfluxdb")
    public Boolean createGroupData(RecordSet rs, String measurement, List<String> tags, List<Map<String, Object>> valuesList) {
        try {
            String storeModel = (String) ThingConstant.Rs.RS_STORE.call("getDefault_store_model");
            RecordSet storeRs = rs.getMeta().get(storeModel);

            List<Map<String, String>> tagsList = new ArrayList<>();
            List<Map<String, Object>> fieldsList = new ArrayList<>();
            for (Map<String, Object> valueItem : valuesList) {
                Map<String, String> tagItem = new HashMap<>();
                // Every listed tag name is removed from the row. It is copied into the tag map as
                // a string only when present and non-null, e.g. tags [entity_id] with row
                // {entity_id:7, v:1.5} gives tag {entity_id:"7"} and field {v:1.5}. The caller's
                // row maps are changed in place and reused as the field maps.
                for (String tagName : tags) {
                    if (valueItem.containsKey(tagName) && valueItem.get(tagName) != null) {
                        tagItem.put(tagName, valueItem.get(tagName).toString());
                    }
                    valueItem.remove(tagName);
                }
                // tagsList and fieldsList stay index-aligned, one entry per input row, even when a
                // row ends up with an empty tag map.
                tagsList.add(tagItem);
                fieldsList.add(valueItem);
            }

            storeRs.call("batchInsert", "", measurement, "", tagsList, fieldsList);
        } catch (Exception e) {
            logger.error("thing\u670d\u52a1, createGroupData\u4fdd\u5b58\u6570\u636e\u5f02\u5e38\uff0cmeasurement\uff1a{}, tags:{}, valuesList:{}",  measurement, tags, valuesList);
            throw new AppException("\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u53c2\u6570\u6216\u8005\u8054\u7cfb\u7ba1\u7406\u5458");
        }
        return true;
    }

    /**
     * Reads rows from a named measurement using a caller filter, paging and an optional column
     * list, then rewrites each row's time with DateUtil.formatHistoryDateTime. Validation errors
     * thrown inside the try are caught as well and rethrown as a new AppException whose message
     * carries the original message.
     */
    @SDK.MethodService(description = "\u67e5\u8be2\u6307\u5b9a\u8868\u7684\u6570\u636e\uff0c\u4ec5\u9650\u4e8einfluxdb")
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> searchGroupData(RecordSet rs, Filter filter, List<String> properties, String measurement, Integer limit, Integer offset, String order) {
        try {

            // limit must lie in 1..100000. Unlike searchHistoryData there is no default, so null
            // or 0 is an error here.
            if (limit == null || limit <= 0 || limit > 100000) {
                throw new AppException("\u67e5\u8be2\u884c\u6570\u4e0d\u80fd\u4e3a\u7a7a\u62160\uff0c\u4e0d\u80fd\u5c0f\u4e8e0\u4e14\u4e0d\u80fd\u5927\u4e8e100000");
            }

            // A null or negative offset starts from the first row.
            if (offset == null || offset < 0) {
                offset = 0;
            }

            // entity_id过滤条件的值为空时直接返回空列表
            for (Object filterOp : filter) {
                // Only Filter.FilterOp elements are examined, and among them only terms on
                // entity_id.
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                if (!"entity_id".equals(field)) {
                    continue;
                }
                // A null entity_id value or an empty id list cannot match any row, so an empty
                // list is returned without calling the store. Any other value, including a
                // non-empty list, lets the query proceed.
                if (child.getValue() == null) {
                    return new ArrayList<>();
                }
                if (child.getValue() instanceof List) {
                    List<String> entityIds = (List<String>) child.getValue();
                    if (entityIds == null || entityIds.size() == 0) {
                        return new ArrayList<>();
                    }
                }
            }


            // "*" selects every column when no properties are given; otherwise the names are
            // comma-joined, e.g. [a, b] becomes "a,b".
            String propertyStr = "*";
            if (properties != null && properties.size() > 0) {
                propertyStr = String.join(",", properties);
            }

            String storeModel = (String) ThingConstant.Rs.RS_STORE.call("getDefault_store_model");
            RecordSet storeRs = rs.getMeta().get(storeModel);
            // The store receives the caller's filter unchanged, together with the measurement, the
            // column string and the validated paging.
            List<Map<String, Object>> valuesList = (List<Map<String, Object>>) storeRs.call("queryByFilter", filter, "", "", measurement, propertyStr, limit, offset);
            if (valuesList != null && valuesList.size() > 0) {
                String time;
                for (Map<String, Object> valueItem : valuesList) {
                    // Each row's time is replaced in place. A null or empty store result is
                    // returned as it came.
                    time = DateUtil.formatHistoryDateTime((String)valueItem.get("time"));
                    valueItem.put("time", time);
                }
            }

            return valuesList;
        } catch (Exception e) {
            // The exception is the extra last argument after the five placeholders, so SLF4J logs
            // its stack trace.
            logger.error("thing\u670d\u52a1\uff0csearchGroupData\u63a5\u53e3\u5f02\u5e38\uff0c\u53c2\u6570:properties:{}, measurement:{},limit:{}, offset:{},order:{}",  properties, measurement, limit, offset, order, e);
            throw new AppException("\u67e5\u8be2\u5f02\u5e38:" + e.getMessage());
        }
    }

    // 最小值
    @SDK.MethodService(description = "\u83b7\u53d6\u7269\u5b9e\u4f53\u5c5e\u6027\u5386\u53f2\u6700\u5c0f\u503c")
    public List<Map<String, Object>> searchMin(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        // Like sum, mean, max and range, this is only run against the int and double measurements.
        return getAggregationResult("min", rs, entityIds, customPropertyIds, startTime, endTime);
    }

    // 和
    @SDK.MethodService(description = "\u83b7\u53d6\u7269\u5b9e\u4f53\u5c5e\u6027\u5386\u53f2sum\u503c")
    public List<Map<String, Object>> searchSum(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAggregationResult("sum", rs, entityIds, customPropertyIds, startTime, endTime);
    }

    // 平均值
    @SDK.MethodService(description = "\u83b7\u53d6\u7269\u5b9e\u4f53\u5c5e\u6027\u5386\u53f2mean\u503c")
    public List<Map<String, Object>> searchMean(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAggregationResult("mean", rs, entityIds, customPropertyIds, startTime, endTime);
    }

    // 最大值
    @SDK.MethodService(description = "\u83b7\u53d6\u7269\u5b9e\u4f53\u5c5e\u6027\u5386\u53f2\u6700\u5927\u503c")
    public List<Map<String, Object>> searchMax(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAggregationResult("max", rs, entityIds, customPropertyIds, startTime, endTime);
    }

    // 极差（最大值-最小值）
    @SDK.MethodService(description = "\u83b7\u53d6\u7269\u5b9e\u4f53\u5c5e\u6027\u5386\u53f2\u6781\u5dee\uff08\u6700\u5927\u503c-\u6700\u5c0f\u503c\uff09")
    public List<Map<String, Object>> searchRange(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        // Delegates to the store's queryRange for each numeric measurement selected by
        // getAggregationResult.
        return getAggregationResult("range", rs, entityIds, customPropertyIds, startTime, endTime);
    }

    // 第一条
    @SDK.MethodService(description = "\u83b7\u53d6\u7269\u5b9e\u4f53\u5c5e\u6027\u5386\u53f2\u7b2c\u4e00\u6761\u503c")
    public List<Map<String, Object>> searchFirst(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        // first and last are the only aggregations that also read the string and boolean
        // measurements.
        return getAggregationResult("first", rs, entityIds, customPropertyIds, startTime, endTime);
    }

    // 最后一条
    @SDK.MethodService(description = "\u83b7\u53d6\u7269\u5b9e\u4f53\u5c5e\u6027\u5386\u53f2\u6700\u540e\u4e00\u6761\u503c")
    public List<Map<String, Object>> searchLast(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAggregationResult("last", rs, entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * Returns the latest value of each requested entity property within a time window, querying
     * each data-type measurement once for all entity_property pairs stored there. Each input item
     * carries an entityId string and a customPropertyId list. Each output row holds entity_id,
     * custom_property_id and the latest value's fields.
     */
    @SDK.MethodService(description = "\u6700\u540e\u4e00\u6761\u5de5\u51b5")
    public List<Map<String, Object>> searchHisLast(RecordSet rs, List<Map<String, Object>> entityIdCustomPropertyIds, Object startTime, Object endTime) {
        Long endTimeLong = null;
        // endTime may be a date string or epoch millis. Any other type, such as an Integer, leaves
        // it null, and the call fails.
        if (endTime instanceof String) {
            endTimeLong = DateUtil.toTimeMillis(endTime.toString());
        } else if (endTime instanceof Long) {
            endTimeLong = (Long) endTime;
        }
        if (endTimeLong == null) {
            throw new AppException("\u7ed3\u675f\u65f6\u95f4\u4e0d\u80fd\u4e3a\u7a7a");
        }
        Long startTimeLong = 0L;
        // A non-null startTime of another type keeps the default of 0, meaning from the epoch
        // onward.
        if (startTime != null) {

            if (startTime instanceof String) {
                startTimeLong = DateUtil.toTimeMillis(startTime.toString());
            } else if (startTime instanceof Long) {
                startTimeLong = (Long) startTime;
            }

        } else if (endTimeLong != null) {
            // With no startTime, the window opens 30 days (2592000000 ms) before endTime, e.g. an
            // endTime of 3000000000 gives a start of 408000000.
            startTimeLong = endTimeLong - 30L * 24L * 60L * 60L * 1000L;
        }
        // 按measurement归集 entityId_propertyId
        Map<String, List<String>> measurementEntityPropertyMap = new HashMap<>();
        // Builds a map from measurement to entityId_propertyId keys. For example, entity e1 with
        // p1 (Double) and p2 (String) adds e1_p1 under device_tag_value_double and e1_p2 under
        // device_tag_value_string. Properties without metadata are left out by
        // getMeasurementPropertyIds.
        for (Map<String, Object> entityItem : entityIdCustomPropertyIds) {
            final String entityId = (String) entityItem.get("entityId");
            List<String> customPropertyIds = (List<String>) entityItem.get("customPropertyId");
            // 将物实体属性id按存储位置(measurement)分类
            Map<String, List<String>> measurementPropertyIds = getMeasurementPropertyIds(rs, entityId, customPropertyIds);
            for (Map.Entry<String, List<String>> entry : measurementPropertyIds.entrySet()) {
                final String key = entry.getKey();
                final List<String> propertyIds = entry.getValue();
                if (!measurementEntityPropertyMap.containsKey(key)) {
                    measurementEntityPropertyMap.put(key, new ArrayList<>());
                }
                for (String propertyId : propertyIds) {
                    // This entityId_propertyId form is what queryLastByCustomPropertyId receives
                    // as the property ids to match.
                    measurementEntityPropertyMap.get(key).add(entityId + "_" + propertyId);
                }
            }
        }

        String storeModel = (String) ThingConstant.Rs.RS_STORE.call("getDefault_store_model");
        RecordSet storeRs = rs.getMeta().get(storeModel);
        List<Map<String, Object>> result = new ArrayList<>();

        for (Map.Entry<String, List<String>> measurementEntry : measurementEntityPropertyMap.entrySet()) {
            final String measurement = measurementEntry.getKey();
            final List<String> entityIdPropertyIds = measurementEntry.getValue(); // custom_property_id

            // One store call per measurement covers every entity and property stored in it, with
            // both bounds in epoch millis.
            List<Map<String, Object>> resultByQuery = (List<Map<String, Object>>) storeRs.call("queryLastByCustomPropertyId", "", "", measurement, entityIdPropertyIds, startTimeLong, endTimeLong);
            if (CollectionUtils.isEmpty(resultByQuery)) {
                continue;
            }
            for (Map<String, Object> propertyData : resultByQuery) {
                final List<Map<String, Object>> values = (List<Map<String, Object>>) propertyData.get("values");
                // 没有数据
                if (values == null || values.size() == 0) {
                    continue;
                }

                Map<String, Object> valueItem = values.get(0); // 只有最近的一条数据
                // Here the time goes through DateUtil.utcToStr, while the aggregate methods use
                // formatHistoryDateTime, so the time strings may differ in format between them.
                final String time = DateUtil.utcToStr((String) valueItem.get("time"));
                valueItem.put("time", time);

                // Entity and property ids are read from the reply's tags, not the request, so rows
                // appear only for properties that had data in the window.
                Map<String, String> tags = (Map<String, String>) propertyData.get("tags");
                String entityId = tags.get("entity_id");
                String customPropertyId = tags.get("custom_property_id");

                Map<String, Object> resultItem = new HashMap<>();
                resultItem.put("entity_id", entityId);
                resultItem.put("custom_property_id", customPropertyId);
                // putAll runs last, so a value field named entity_id or custom_property_id would
                // replace the tag value.
                resultItem.putAll(valueItem);
                result.add(resultItem);
            }
        }
        return result;
    }

    // 将物实体属性id 根据数据类型按存储位置(measurement)分类
    private Map<String, List<String>> getMeasurementPropertyIds(RecordSet rs, final String entityId, List<String> propertyIds) {
        // Looks up the entity's model once, then each property's data_type within that model, and
        // groups property ids under the measurement for that type. Properties with no metadata are
        // skipped, so input made only of unknown properties gives an empty map.
        Map<String, List<String>> result = new HashMap<>();

        String modelId = (String)  rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
        for (String propertyId : propertyIds) {
            PropertyMeta propertyMeta = PropertyUtil.getPropertyById(rs, modelId, propertyId);
            if (propertyMeta == null) {
                continue;
            }
            String data_type = propertyMeta.getAttrAsStr("data_type");
            String measurement = null;
            // Integer and Long share the int measurement. Any type name not listed goes to the
            // string measurement.
            switch (data_type) {
                case "String":
                    measurement = "device_tag_value_string";
                    break;
                case "Integer" :
                case "Long" :
                    measurement = "device_tag_value_int";
                    break;
                case "Double" :
                    measurement = "device_tag_value_double";
                    break;
                case "Boolean" :
                    measurement = "device_tag_value_boolean";
                    break;
                default:
                    measurement = "device_tag_value_string";
            }
            // Each list is created on first use and the same list is put back, so ids within a
            // measurement keep their input order.
            List<String> propertyIdsByMeasurement = result.get(measurement);
            if (propertyIdsByMeasurement == null) {
                propertyIdsByMeasurement = new ArrayList<>();
            }
            propertyIdsByMeasurement.add(propertyId);
            result.put(measurement, propertyIdsByMeasurement);
        }

        return result;
    }


    /**
     * Public entry for grouped last-value queries; it always passes null extra args to
     * queryLastGroup1.
     */
    @SDK.MethodService(description = "\u805a\u5408\u67e5\u8be2last")
    public List<Map<String, Object>> queryLastGroup(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, long startTime, long endTime, String interval) {
        return queryLastGroup1(rs,  entityIds, customPropertyIds,  startTime,  endTime, interval, null);
    }

    /**
     * Invokes the store method named by function directly, passing entity ids, property ids and
     * the two timestamps from DateUtil.getTimestamp. Each row's time is then rewritten with
     * DateUtil.objToDateMillisStr, and a null store result becomes an empty list.
     */
    @SDK.MethodService(name = "aggData", description = "\u805a\u5408\u6570\u636e", auth = "aggData")
    public List<Map<String, Object>> aggData(RecordSet rs, String function, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        String storeModel = (String) ThingConstant.Rs.RS_STORE.call("getDefault_store_model");
        RecordSet storeRs = rs.getMeta().get(storeModel);
        Long startTimestamp = DateUtil.getTimestamp(startTime);
        if (startTime == null) {
            return null;
        }
        Long endTimestamp = DateUtil.getTimestamp(endTime);
        if (endTime == null) {
            return null;
        }
        List<Map<String, Object>> result = (List<Map<String, Object>>) storeRs.call(function, entityIds, customPropertyIds, startTimestamp, endTimestamp);
        if (result == null) {
            result = new ArrayList<>();
        }
        for (Map<String, Object> resultItem : result) {
            resultItem.put("time", DateUtil.objToDateMillisStr(resultItem.get("time")));
        }
        return result;
    }

    /**
     * Works like aggData, with an interval passed between the ids and the timestamps, and with the
     * arguments checked first. A blank function, empty id lists, a null or zero interval, or null
     * times throw AppException. A negative interval passes through to the store unchanged.
     */
    @SDK.MethodService(description = "\u6309\u65f6\u95f4\u5206\u7247\u805a\u5408\u6570\u636e")
    public List<Map<String, Object>> aggDataByTime(RecordSet rs, String function, List<String> entityIds, List<String> customPropertyIds, Integer interval, Object startTime, Object endTime) {
        String storeModel = (String) ThingConstant.Rs.RS_STORE.call("getDefault_store_model");
        RecordSet storeRs = rs.getMeta().get(storeModel);
        if (StringUtils.isBlank(function)) {
            throw new AppException("\u51fd\u6570function\u4e0d\u80fd\u4e3a\u7a7a");
        }
        if (CollectionUtils.isEmpty(entityIds)) {
            throw new AppException("\u7269\u5b9e\u4f53id\u4e0d\u80fd\u4e3a\u7a7a");
        }
        if (CollectionUtils.isEmpty(customPropertyIds)) {
            throw new AppException("\u5c5e\u6027id\u4e0d\u80fd\u4e3a\u7a7a");
        }
        if (interval == null || interval == 0) {
            throw new AppException("\u5b9a\u65f6\u95f4\u9694interval\u4e0d\u80fd\u4e3a\u7a7a");
        }

        if (startTime == null) {
            throw new AppException("\u5f00\u59cb\u65f6\u95f4\u4e0d\u80fd\u4e3a\u7a7a");
        }
        if (endTime == null) {
            throw new AppException("\u7ed3\u675f\u65f6\u95f4\u4e0d\u80fd\u4e3a\u7a7a");
        }
        Long startTimestamp = DateUtil.getTimestamp(startTime);
        if (startTime == null) {
            return null;
        }
        Long endTimestamp = DateUtil.getTimestamp(endTime);
        if (endTime == null) {
            return null;
        }
        // function names the store method to call, so it must be one that accepts (ids, ids,
        // interval, start, end) in that order.
        List<Map<String, Object>> result = (List<Map<String, Object>>) storeRs.call(function, entityIds, customPropertyIds, interval, startTimestamp, endTimestamp);
        if (result == null) {
            result = new ArrayList<>();
        }
        for (Map<String, Object> resultItem : result) {
            resultItem.put("time", DateUtil.objToDateMillisStr(resultItem.get("time")));
        }
        return result;
    }

    // 获取聚合结果， 传入的参数是 entityIds, customPropertyIds
    private List<Map<String, Object>> getAggregationResult(String aggregation, RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        // Picks the measurements to scan, runs the matching store query on each, and flattens the
        // replies into rows of entity_id, property_id, custom_property_id and value fields. Rows
        // from all scanned measurements are appended into one list.
        Set<String> measurements;

        // 未明确指定属性的查询只用查询数值类型(first,last除外)
        if (customPropertyIds == null || customPropertyIds.size() == 0) {
            // With no property ids there is no metadata to read, so the set is fixed: two numeric
            // measurements, or all four for first and last.
            measurements = new HashSet<>();
            measurements.add("device_tag_value_int");
            measurements.add("device_tag_value_double");
            if ("first".equals(aggregation) || "last".equals(aggregation)) {
                measurements.add("device_tag_value_boolean");
                measurements.add("device_tag_value_string");
            }
        } else {
            // For example, properties typed Double and String with aggregation max leave only
            // device_tag_value_double after the removals. If the set ends up empty, the method
            // returns an empty list without calling the store.
            measurements = getMeasurements(rs, entityIds, customPropertyIds);
            // first,last以外的聚合不查询字符串和布尔类型
            if (!("first".equals(aggregation) || "last".equals(aggregation))) {
                measurements.remove("device_tag_value_boolean");
                measurements.remove("device_tag_value_string");
            }
        }

        if (measurements.size() == 0) {
            return new ArrayList<>();
        }

        String storeModel = (String) ThingConstant.Rs.RS_STORE.call("getDefault_store_model");
        RecordSet storeRs = rs.getMeta().get(storeModel);
        List<Map<String, Object>> result = new ArrayList<>();
        for (String measurement : measurements) {
            List<Map<String, Object>> resultByQuery;

            // An aggregation name outside the seven handled ones skips every measurement, so the
            // method returns an empty list.
            switch (aggregation) {
                case "min" :
                    resultByQuery = (List<Map<String, Object>>) storeRs.call("queryMin", "", "", measurement, entityIds, customPropertyIds, startTime, endTime);
                    break;
                case "max" :
                    resultByQuery = (List<Map<String, Object>>) storeRs.call("queryMax", "", "", measurement, entityIds, customPropertyIds, startTime, endTime);
                    break;
                case "mean" :
                    resultByQuery = (List<Map<String, Object>>) storeRs.call("queryMean", "", "", measurement, entityIds, customPropertyIds, startTime, endTime);
                    break;
                case "sum" :
                    resultByQuery = (List<Map<String, Object>>) storeRs.call("querySum", "", "", measurement, entityIds, customPropertyIds, startTime, endTime);
                    break;
                case "range" :
                    resultByQuery = (List<Map<String, Object>>) storeRs.call("queryRange", "", "", measurement, entityIds, customPropertyIds, startTime, endTime);
                    break;
                case "first" :
                    resultByQuery = (List<Map<String, Object>>) storeRs.call("queryFirst", "", "", measurement, entityIds, customPropertyIds, startTime, endTime);
                    break;
                case "last" :
                    resultByQuery = (List<Map<String, Object>>) storeRs.call("queryLast", "", "", measurement, entityIds, customPropertyIds, startTime, endTime);
                    break;
                default:
                    continue;
            }

            if (resultByQuery != null && resultByQuery.size() > 0) {
                for (Map<String, Object> propertyData : resultByQuery) {
                    final List<Map<String, Object>> values = (List<Map<String, Object>>) propertyData.get("values");
                    // 没有数据
                    if (values == null || values.size() == 0) {
                        continue;
                    }
                    Map<String, Object> valueItem = values.get(0); // 只有聚合数据（其实是一条）
                    // The single aggregated value's time is reformatted in place before being
                    // merged into the output row.
                    final String time = DateUtil.formatHistoryDateTime((String) valueItem.get("time"));
                    valueItem.put("time", time);

                    Map<String, String> tags = (Map<String, String>) propertyData.get("tags");
                    String entityId = tags.get("entity_id");
                    String customPropertyId = tags.get("custom_property_id");

                    // 根据customPropertyId转回property_id
                    String model_id = (String) (rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId));
                    // A row is dropped if its entity has no model id or its custom property id has
                    // no metadata in that model. The model lookup runs once per returned row, not
                    // once per entity.
                    if (StringUtils.isBlank(model_id)) {
                        continue;
                    }
                    PropertyMeta propertyMeta = PropertyUtil.getPropertyById(rs, model_id, customPropertyId);
                    if (propertyMeta == null) {
                        continue;
                    }
                    // property_id comes from the metadata id via
                    // DataUtil2.transFinalId2OriginalId, while custom_property_id keeps the tag
                    // value from the store.
                    final String propertyId = DataUtil2.transFinalId2OriginalId(propertyMeta.getAttrAsStr("id"));

                    Map<String, Object> resultItem = new HashMap<>();
                    resultItem.put("entity_id", entityId);
                    resultItem.put("property_id", propertyId);
                    resultItem.put("custom_property_id", customPropertyId);
                    resultItem.putAll(valueItem);
                    result.add(resultItem);
                }
            }
        }
        return result;
    }


    // 根据属性的数据类型收集要查询的measurement，四种都已收集时提前结束
    private Set<String> getMeasurements(RecordSet rs, List<String> entityIds, List<String> propertyIds) {
        // Visits every entity and property pair, reading the entity's model and the property's
        // data_type, and stops as soon as all four measurements have been found. For example, if
        // the first entity already has String, Integer, Double and Boolean properties, no further
        // lookups are made. A pair with no metadata adds nothing.
        Set<String> measurements = new HashSet<>();
        for (String entityId : entityIds) {
            if (measurements.size() == 4) {
                break;
            }
            String modelId = (String)  rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
            for (String propertyId : propertyIds) {
                if (measurements.size() == 4) {
                    break;
                }
                PropertyMeta propertyMeta = PropertyUtil.getPropertyById(rs, modelId, propertyId);
                if (propertyMeta == null) {
                    continue;
                }
                String data_type = propertyMeta.getAttrAsStr("data_type");
                // This type-to-measurement mapping matches the one in getMeasurementPropertyIds;
                // the two switches must agree for reads and lookups to hit the same measurement.
                switch (data_type) {
                    case "String":
                        measurements.add("device_tag_value_string");
                        break;
                    case "Integer" :
                    case "Long" :
                        measurements.add("device_tag_value_int");
                        break;
                    case "Double" :
                        measurements.add("device_tag_value_double");
                        break;
                    case "Boolean" :
                        measurements.add("device_tag_value_boolean");
                        break;
                    default:
                        measurements.add("device_tag_value_string");

                }
            }
        }
        return measurements;
    }

    // 查询last
    private List<Map<String, Object>> queryLastGroup1(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, long startTime, long endTime, String interval, Map<String, Object> args) {
        // Calls the store's queryLastGroup1 on all four measurements, grouping by
        // custom_property_id over buckets of the given interval. The replies are regrouped per
        // entity into items holding entityId and a propertyList, and each property entry holds its
        // customPropertyId and a data list.
        String storeModel = (String) ThingConstant.Rs.RS_STORE.call("getDefault_store_model");
        RecordSet storeRs = rs.getMeta().get(storeModel);
        List<Map<String, Object>> result = new ArrayList<>();

        Map<String, List<Map<String, Object>>> entityData = new HashMap<>();

        // No property metadata is read here, so every measurement is queried and each one
        // contributes whichever properties it holds.
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");

        for(String measurement : measurements) {
            List<Map<String, Object>> dataList = (List<Map<String, Object>>) storeRs.call("queryLastGroup1", "", "", measurement, entityIds, customPropertyIds, startTime, endTime, interval, "custom_property_id", args);
            if (dataList == null || dataList.size() == 0) {
                continue;
            }

            for (Map<String, Object> dataItem : dataList) {
                Map<String, String> tags = (Map<String, String>) dataItem.get("tags");
                List<Map<String, Object>> values = (List<Map<String, Object>>) dataItem.get("values");

                if (values == null) {
                    values = new ArrayList<>();
                }
                // Buckets whose time is null, empty or the literal text "null" are removed first,
                // so formatting only sees real time strings. A property entry is still added even
                // when its data list ends up empty.
                values = values.stream().filter(bean -> bean.get("time") !=  null && !"".equals(bean.get("time").toString()) && !"null".equals(bean.get("time").toString())).collect(Collectors.toList());
                // 格式化时间
                for (Map<String, Object> valueItem : values) {
                    valueItem.put("time", DateUtil.formatHistoryDateTime(valueItem.get("time").toString()));
                }
                String entityId = tags.get("entity_id");
                String customPropertyId = tags.get("custom_property_id");

                Map<String, Object> propertyData = new HashMap<>();
                propertyData.put("customPropertyId", customPropertyId);
                propertyData.put("data", values);
                // entityData merges properties from all measurements under one entity key, so an
                // entity with both int and string properties gets a single item listing both.
                List<Map<String, Object>> propertyList = entityData.containsKey(entityId) ? entityData.get(entityId) : new ArrayList<>();
                propertyList.add(propertyData);
                entityData.put(entityId, propertyList);
            }
        }

        // Output order follows HashMap iteration, not the order of entityIds.
        for (Map.Entry<String, List<Map<String, Object>>> entry : entityData.entrySet()) {
            final String entityId = entry.getKey();
            final List<Map<String, Object>> propertyData = entry.getValue();
            Map<String, Object> entityItem = new HashMap<>();
            entityItem.put("entityId", entityId);
            entityItem.put("propertyList", propertyData);
            result.add(entityItem);
        }
        return result;
    }
}
