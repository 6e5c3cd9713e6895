package com.lanrilor.iiot.apps.thing.model.main;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.common.DataUtil2;
import com.lanrilor.iiot.apps.thing.common.DateUtil;
import com.lanrilor.iiot.apps.thing.common.GzipHelper;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.PropertyUtil;
import com.lanrilor.iiot.apps.thing.common.datacache.CacheManager;
import com.lanrilor.iiot.apps.thing.common.enums.HistoryReqEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.engine.utils.Tuple4;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.text.ParseException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_thing_entity_history_tagvalue", type = SDK.Model.ModelType.Data, displayName = "测点历史值")
public class HistoryTagValue extends Model {

    private static final Logger logger = LoggerFactory.getLogger(HistoryTagValue.class);

    /** Model and service pairs that receive each batch of reported history ({e, p, t, q, v} records). */
    private static final List<Map<String, String>> afterProcesses = new java.util.concurrent.CopyOnWriteArrayList<>();

    static Property condition = Property.List().displayName("条件").length(50000).isStore(Bool.False);

    @SDK.MethodService(name = "searchByCondition", description = "图表")
    public List<Map<String, Object>> searchByCondition(RecordSet rs, Filter filter, List<String> properties,
                                                       Integer limit, Integer offset, String order, String condition) throws ParseException {
        Boolean hasCondition = (Boolean) rs.getMeta().get("iiot_aggregation_rule").call("hasEasyCondition", condition);
        if (!hasCondition) {
            condition = null;
        }
        List<String> entityIds = getEntityIdsByFilter(filter);
        if (entityIds.size() != 1) {
            throw new UserException("不能一次性查询不同实体的历史数据");
        }
        List<String> propertyIds = getPropertyIdsByFilter(filter);
        if (propertyIds.size() == 0) {
            throw new UserException("查询的属性数量不能为0");
        }
        if (limit == null || limit <= 0 || limit > 100000) {
            limit = 100000;
        }
        if (offset == null || offset < 0) {
            offset = 0;
        }
        List<String> custom_property_ids = new ArrayList<>();
        for (String entityId : entityIds) {
            for (String propertyId : propertyIds) {
                custom_property_ids.add(entityId + "_" + propertyId);
            }
        }
        Filter.FilterOp entityFilterOp = null;
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = child.getField().toString();
            Object value = child.getValue();
            if ("basic_time".equals(field)) {
                String valueStr = Objects.toString(value);
                if (StringUtils.isBlank(valueStr)) {
                    continue;
                }
                Date date = DateUtil.toDate(valueStr);
                if (date == null) {
                    continue;
                }
                long time = date.getTime();
                child.setField("time");
                child.setValue(time);
            } else if ("custom_property_id".equals(field)) {
                child.setValue(custom_property_ids);
                child.setOp("in");
            } else if ("entity_id".equals(field)) {
                entityFilterOp = child;
            }
        }
        filter.remove(entityFilterOp);
        Set<String> measurements = getMeasurements(rs, entityIds, new ArrayList<>(propertyIds));
        if (CollectionUtils.isEmpty(measurements)) {
            return new ArrayList<>();
        }
        if (measurements.size() > 1) {
            throw new UserException("不能一次性查询不同数据类型的历史数据");
        }
        String measurement = measurements.toArray(new String[0])[0];
        String storeModel = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
        String propertyStr = "custom_property_id,ts,cloud_ts,qs,current_value";
        List<Map<String, Object>> valuesList = null;
        if (StringUtils.isNotBlank(condition)) {
            // 获取条件id集合并构造条件
            String storeModelName = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
            Tuple<Long, Long> searchConditionTime = getSearchConditionTime(filter);
            List<Map> timeList = (List) rs.getMeta().get(storeModelName).call("searchTimeList", entityIds, condition, searchConditionTime.getItem1(), searchConditionTime.getItem2());
            valuesList = (List) rs.getMeta().get(storeModel).call("queryByFilterTimeList", filter, "", "", measurement, propertyStr, limit, offset, timeList);
        } else {
            valuesList = (List) rs.getMeta().get(storeModel).call("queryByFilter", filter, "", "", measurement, propertyStr, limit, offset);
        }
        if (CollectionUtils.isEmpty(valuesList)) {
            return null;
        }
        List<Map<String, Object>> entityList = (List) rs.getMeta().get("iiot_thing_entity").call("search_origin", Filter.equal("id", entityIds.get(0)), Collections.singletonList("name"), 1, 0, "");
        if (CollectionUtils.isEmpty(entityList)) {
            throw new UserException("找不到指定实体");
        }
        String entityName = org.apache.commons.collections.MapUtils.getString(entityList.get(0), "name");
        List<Map<String, Object>> propertyList = rs.getMeta().get("iiot_thing_property").search(
                Filter.in("custom_property_id", propertyIds).and(Filter.equal("entity_id", entityIds.get(0))),
                Arrays.asList("custom_property_id", "name"), 10000, 0, ""
        );
        if (CollectionUtils.isEmpty(propertyList)) {
            throw new UserException("找不到指定属性");
        }
        ZoneId zoneId = ZoneId.systemDefault();
        for (Map<String, Object> values : valuesList) {
            values.put("entity_name", entityName);
            String cPid = org.apache.commons.collections.MapUtils.getString(values, "custom_property_id");
            String entityId = cPid.substring(0, cPid.indexOf("_"));
            values.put("entity_id", entityId);
            String customPropertyId = cPid.substring(cPid.indexOf("_") + 1);
            propertyList.stream().filter(p -> org.apache.commons.collections.MapUtils.getString(p, "custom_property_id").equals(customPropertyId))
                    .findFirst().ifPresent(property -> {
                        values.put("custom_property_id", customPropertyId);
                        values.put("name", property.get("name"));
                    });
            // 对用户时间进行转化
            String timeStr = org.apache.commons.collections.MapUtils.getString(values, "time");
            values.remove("time");
            Instant instant = Instant.from(DateTimeFormatter.ISO_INSTANT.parse(timeStr));
            String basic_time = instant.atZone(zoneId).toLocalDateTime().toString().replace("T", " ");
            values.put("basic_time", DateUtil.formatTimeStrMilliSecond(basic_time));
            // 对采集时间进行转化
            if (values.containsKey("ts")) {
                long ts = org.apache.commons.collections.MapUtils.getLongValue(values, "ts", 0);
                values.remove("ts");
                String generation_time = 0 == ts ? null : Instant.ofEpochMilli(ts).atZone(zoneId).toLocalDateTime().toString().replace("T", " ");
                values.put("generation_time", DateUtil.formatTimeStrMilliSecond(generation_time));
            }
            if (values.containsKey("cloud_ts")) {
                long cloud_ts = org.apache.commons.collections.MapUtils.getLongValue(values, "cloud_ts", 0);
                values.remove("cloud_ts");
                String cloud_time = 0 == cloud_ts ? null : Instant.ofEpochMilli(cloud_ts).atZone(zoneId).toLocalDateTime().toString().replace("T", " ");
                values.put("cloud_time", DateUtil.formatTimeStrMilliSecond(cloud_time));
            }
        }
        return valuesList;
    }

    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties,
                                            Integer limit, Integer offset, String order) throws ParseException {
        return searchByCondition(rs, filter, properties, limit, offset, order, null);
    }


    @SDK.MethodService(name = "countByCondition", description = "图表")
    public long countByCondition(RecordSet rs, Filter filter, String condition) {
        Boolean hasCondition = (Boolean) rs.getMeta().get("iiot_aggregation_rule").call("hasEasyCondition", condition);
        if (!hasCondition) {
            condition = null;
        }
        List<String> entityIds = getEntityIdsByFilter(filter);
        if (entityIds.size() != 1) {
            throw new UserException("不能一次性查询不同实体的历史数据");
        }
        List<String> propertyIds = getPropertyIdsByFilter(filter);
        if (propertyIds.size() == 0) {
            throw new UserException("查询的属性数量不能为0");
        }
        Set<String> measurements = getMeasurements(rs, entityIds, new ArrayList<>(propertyIds));
        if (CollectionUtils.isEmpty(measurements)) {
            return 0;
        }
        if (measurements.size() > 1) {
            throw new UserException("不能一次性查询不同数据类型的历史数据");
        }
        List<String> custom_property_ids = new ArrayList<>();
        for (String entityId : entityIds) {
            for (String propertyId : propertyIds) {
                custom_property_ids.add(entityId + "_" + propertyId);
            }
        }
        Filter.FilterOp entityFilterOp = null;
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = child.getField().toString();
            Object value = child.getValue();
            if ("basic_time".equals(field)) {
                String valueStr = Objects.toString(value);
                if (StringUtils.isBlank(valueStr)) {
                    continue;
                }
                Date date = DateUtil.toDate(valueStr);
                if (date == null) {
                    continue;
                }
                long time = date.getTime();
                child.setField("time");
                child.setValue(time);
            } else if ("custom_property_id".equals(field)) {
                child.setValue(custom_property_ids);
                child.setOp("in");
            } else if ("entity_id".equals(field)) {
                entityFilterOp = child;
            }
        }
        filter.remove(entityFilterOp);
        String measurement = measurements.toArray(new String[0])[0];
        String storeModel = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
        if (StringUtils.isBlank(condition)) {
            return (Long) rs.getMeta().get(storeModel).call("queryCountByFilter", filter, "ts", "", "", measurement);
        } else {
            String storeModelName = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
            Tuple<Long, Long> searchConditionTime = getSearchConditionTime(filter);
            List<Map> timeList = (List) rs.getMeta().get(storeModelName).call("searchTimeList", entityIds, condition, searchConditionTime.getItem1(), searchConditionTime.getItem2());
            if (timeList == null || timeList.size() == 0) {
                return 0L;
            }
            return (Long) rs.getMeta().get(storeModel).call("queryCountByFilterTimeList", filter, "ts", "", "", measurement, timeList);

        }
    }

    public long count(RecordSet rs, Filter filter) {
        return countByCondition(rs, filter, null);
    }

    @SDK.MethodService(name = "bitMapByCondition", description = "图表")
    public Map<String, Object> bitMapByCondition(RecordSet rs, Filter filter, String type, String condition) {
        Boolean hasCondition = (Boolean) rs.getMeta().get("iiot_aggregation_rule").call("hasEasyCondition", condition);
        if (!hasCondition) {
            condition = null;
        }
        List<String> entityIds = getEntityIdsByFilter(filter);
        if (entityIds.size() != 1) {
            throw new UserException("不能一次性查询不同实体的历史数据");
        }
        List<String> propertyIds = getPropertyIdsByFilter(filter);
        if (propertyIds.size() == 0) {
            throw new UserException("查询的属性数量不能为0");
        }
        Set<String> measurements = getMeasurements(rs, entityIds, new ArrayList<>(propertyIds));
        if (CollectionUtils.isEmpty(measurements)) {
            return null;
        }
        if (measurements.size() > 1) {
            throw new UserException("不能一次性查询不同数据类型的历史数据");
        }
        String measurement = measurements.toArray(new String[0])[0];
        // 字符串类型暂时不予统计
        if (measurement.equals("device_tag_value_string")) {
            return null;
        }
        List<Map<String, Object>> valuesList = null;
        if (StringUtils.isBlank(condition)) {
            valuesList = rs.search(filter, Arrays.asList("name", "basic_time", "current_value"), 100000, 0, null);
        } else {
            valuesList = (List) rs.call("searchByCondition", filter, Arrays.asList("name", "basic_time", "current_value"), 100000, 0, null, condition);
        }
        if (valuesList == null || valuesList.isEmpty()) {
            return null;
        }
        HashSet<String> legends = new HashSet<>();
        List<String> xAxis = new ArrayList<>();
        for (Map<String, Object> values : valuesList) {
            String name = (String) values.get("name");
            String basic_time = (String) values.get("basic_time");
            legends.add(name);
            xAxis.add(basic_time);
        }
        xAxis = xAxis.stream().distinct().collect(Collectors.toList());
        Map<String, Integer> xAxisIndexMap = new HashMap<>();
        for (int i = 0; i < xAxis.size(); i++) {
            xAxisIndexMap.put(xAxis.get(i), i);
        }
        Map<String, Object[]> serieMap = new HashMap<>();
        for (String legend : legends) {
            serieMap.put(legend, new Object[xAxis.size()]);
        }
        for (Map<String, Object> values : valuesList) {
            String name = (String) values.get("name");
            String basic_time = (String) values.get("basic_time");
            Object[] ds = serieMap.get(name);
            int index = xAxisIndexMap.get(basic_time);
            Object value = values.get("current_value");
            if (value != null) {
                String valueStr = Objects.toString(value);
                try {
                    value = Double.valueOf(valueStr);
                    ds[index] = value;
                } catch (Exception e) {
                    //数字转换失败就使用原值
                    ds[index] = value;
                }
            }
        }
        List<Map<String, Object>> series = new ArrayList<>();
        for (Map.Entry<String, Object[]> serie : serieMap.entrySet()) {
            series.add(new HashMap<String, Object>() {{
                put("name", serie.getKey());
                put("type", type);
                put("stack", serie.getKey());
                put("data", serie.getValue());
            }});
        }
        HashMap<String, Object> result = new HashMap<>();
        result.put("legend", legends);
        result.put("xAxis", xAxis);
        result.put("series", series);
        return result;
    }

    @SDK.MethodService(name = "bitMap", description = "图表")
    public Map<String, Object> bitMap(RecordSet rs, Filter filter, String type) {
        return bitMapByCondition(rs, filter, type, null);
    }

    @SDK.MethodService(description = "获取最近值")
    public List<Map<String, Object>> getRecentData(RecordSet rs, Filter filter, String type) {
        HistoryReqEnums historyReqEnums = HistoryReqEnums.getByType(type);
        if (historyReqEnums == null) {
            return new ArrayList<>();
        }
        List<String> entityIds = getEntityIdsByFilter(filter);
        if (entityIds.size() != 1) {
            throw new UserException("不能一次性查询不同实体的历史数据");
        }
        List<String> propertyIds = getPropertyIdsByFilter(filter);
        if (CollectionUtils.isEmpty(propertyIds)) {
            throw new UserException("查询的属性数量不能为0");
        }
        Set<String> measurements = getMeasurements(rs, entityIds, propertyIds);
        if (CollectionUtils.isEmpty(measurements)) {
            return new ArrayList<>();
        }
        List<String> custom_property_ids = new ArrayList<>();
        for (String entityId : entityIds) {
            for (String propertyId : propertyIds) {
                custom_property_ids.add(entityId + "_" + propertyId);
            }
        }
        Filter.FilterOp entityFilterOp = null;
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = child.getField().toString();
            if ("custom_property_id".equals(field)) {
                child.setValue(custom_property_ids);
                child.setOp("in");
            } else if ("entity_id".equals(field)) {
                entityFilterOp = child;
            }
        }
        filter.remove(entityFilterOp);
        boolean needSearchDetail = historyReqEnums == HistoryReqEnums.HISTORY_1_MINUTE || historyReqEnums == HistoryReqEnums.HISTORY_10_MINUTE;
        Map<String, List<List<String>>> recentDataMap = new HashMap<>();
        String storeModel = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
        RecordSet storeRs = rs.getMeta().get(storeModel);
        Map<String, String> propertyIdMeasurementMap = new HashMap<>();
        String interval = historyReqEnums.getTimeGroup();
        String groupBy = "custom_property_id";
        // 添加时间
        Long endTime = System.currentTimeMillis();
        filter.and(Filter.less("time", endTime));
        for (String measurement : measurements) {
            List<Map<String, Object>> resultByQuery = (List) storeRs.call("queryGroupByFilter", filter, "", "", measurement, historyReqEnums.getBeforeTime(), groupBy, interval);
            if (resultByQuery == null) {
                continue;
            }
            for (Map<String, Object> propertyItem : resultByQuery) {
                if (propertyItem.containsKey("tags") && propertyItem.get("tags") != null) {
                    Map<String, String> tags = (Map<String, String>) propertyItem.get("tags");
                    if (tags.containsKey("custom_property_id") && propertyItem.get("values") != null) {
                        List<List<String>> propertyTimeDataList = new ArrayList<>();
                        List<Map<String, Object>> propertyDataByQuery = (List<Map<String, Object>>) propertyItem.get("values");
                        if (propertyDataByQuery.size() > historyReqEnums.getLimit()) {
                            int fromIndex = propertyDataByQuery.size() - historyReqEnums.getLimit();
                            propertyDataByQuery = propertyDataByQuery.subList(fromIndex, propertyDataByQuery.size());
                        }
                        for (Map<String, Object> propertyData : propertyDataByQuery) {
                            String time = propertyData.get("time").toString();
                            String value = String.valueOf(propertyData.get("value"));
                            // 异常数据需要显示为 "-"
                            if (StringUtils.isBlank(value) || "null".equals(value)) {
                                value = "-";
                                // 记录值异常的属性所在的表，便于后续查询明细
                                propertyIdMeasurementMap.put(tags.get("custom_property_id"), measurement);
                            }
                            String qs = (String) propertyData.get("qs");
                            List<String> propertyTimeItem = new ArrayList<>();
                            propertyTimeItem.add(DateUtil.dateFormat(time, "HH:mm:ss"));
                            propertyTimeItem.add(value);
                            if ("bad".equals(qs)) {
                                propertyTimeItem.add(qs);
                            }
                            propertyTimeDataList.add(propertyTimeItem);
                        }
                        recentDataMap.put(tags.get("custom_property_id"), propertyTimeDataList);
                    }
                }
            }
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (String customPropertyId : propertyIds) {
            Map<String, Object> resultItem = new HashMap<>();
            resultItem.put("custom_property_id", customPropertyId);
            if (recentDataMap.containsKey(customPropertyId)) {
                if (!needSearchDetail) {
                    resultItem.put("values", recentDataMap.get(customPropertyId));
                } else {
                    if (propertyIdMeasurementMap.containsKey(customPropertyId)) {
                        Filter filterCount = Filter.equal("custom_property_id", customPropertyId).and(Filter.greaterOrEqual("time", historyReqEnums.getBeforeTime()));
                        Long countByPropertyId = (Long) storeRs.call("queryCountByFilter", filterCount, "ts", "", "", propertyIdMeasurementMap.get(customPropertyId));
                        if (countByPropertyId <= historyReqEnums.getLimit()) {
                            List<List<String>> propertyDataList = getRecentDetail(storeRs, propertyIdMeasurementMap.get(customPropertyId), entityIds, customPropertyId, historyReqEnums);
                            resultItem.put("values", propertyDataList);
                        } else {
                            resultItem.put("values", recentDataMap.get(customPropertyId));
                        }
                    } else {
                        resultItem.put("values", recentDataMap.get(customPropertyId));
                    }
                }
            } else {
                // 最近值为空时，返回不同时间段一下的数据为 "-"
                List<String> timeList = historyReqEnums.getTimeList();
                String value = "-";
                List<List<String>> resultRealData = timeList.stream().map(timeItem -> Arrays.asList(timeItem, value)).collect(Collectors.toList());
                resultItem.put("values", resultRealData);
            }
            result.add(resultItem);
        }
        return result;
    }

    private List<List<String>> getRecentDetail(RecordSet storeRs, String measurement, List<String> entityIds, String customPropertyId, HistoryReqEnums historyReqEnums) {
        List<List<String>> result = new ArrayList<>();
        List<String> customPropertyIds = entityIds.stream().map(p -> p + "_" + customPropertyId).collect(Collectors.toList());
        String propertyStr = "time,current_value,qs";
        Filter filter = Filter.in("custom_property_id", customPropertyIds).and(Filter.greaterOrEqual("time", historyReqEnums.getBeforeTime()));
        List<Map<String, Object>> valuesList = (List) storeRs.call("queryByFilter", filter, "", "", measurement, propertyStr, historyReqEnums.getLimit(), 0);
        if (valuesList == null || valuesList.size() == 0) {
            return new ArrayList<>();
        }
        // 倒排一下
        Collections.reverse(valuesList);
        for (Map<String, Object> valueItem : valuesList) {
            List<String> propertyTimeItem = new ArrayList<>();
            propertyTimeItem.add(DateUtil.dateFormat(valueItem.get("time").toString(), "HH:mm:ss"));
            propertyTimeItem.add(valueItem.get("current_value").toString());
            if ("bad".equals(valueItem.get("qs"))) {
                propertyTimeItem.add(valueItem.get("qs").toString());
            }
            result.add(propertyTimeItem);
        }
        return result;
    }

    @SDK.MethodService(description = "获取物实体属性历史最小值")
    public List<Map<String, Object>> searchMin(RecordSet rs,
                                               List<String> entityIds,
                                               List<String> customPropertyIds,
                                               Long startTime,
                                               Long endTime) {
        return getAggregationResult("min", rs, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "获取物实体属性历史sum值")
    public List<Map<String, Object>> searchSum(RecordSet rs,
                                               List<String> entityIds,
                                               List<String> customPropertyIds,
                                               Long startTime,
                                               Long endTime) {
        return getAggregationResult("sum", rs, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "获取物实体属性历史mean值")
    public List<Map<String, Object>> searchMean(RecordSet rs,
                                                List<String> entityIds,
                                                List<String> customPropertyIds,
                                                Long startTime,
                                                Long endTime) {
        return getAggregationResult("mean", rs, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "获取物实体属性历史最大值")
    public List<Map<String, Object>> searchMax(RecordSet rs,
                                               List<String> entityIds,
                                               List<String> customPropertyIds,
                                               Long startTime,
                                               Long endTime) {
        return getAggregationResult("max", rs, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "获取物实体属性历史极差（最大值-最小值）")
    public List<Map<String, Object>> searchRange(RecordSet rs,
                                                 List<String> entityIds,
                                                 List<String> customPropertyIds,
                                                 Long startTime,
                                                 Long endTime) {
        return getAggregationResult("range", rs, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "获取物实体属性历史第一条值")
    public List<Map<String, Object>> searchFirst(RecordSet rs,
                                                 List<String> entityIds,
                                                 List<String> customPropertyIds,
                                                 Long startTime,
                                                 Long endTime) {
        return getAggregationResult("first", rs, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "获取物实体属性历史最后一条值")
    public List<Map<String, Object>> searchLast(RecordSet rs,
                                                List<String> entityIds,
                                                List<String> customPropertyIds,
                                                Long startTime,
                                                Long endTime) {
        return getAggregationResult("last", rs, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "保存历史工况聚合后的结果")
    public Boolean createGroupData(RecordSet rs, String measurement, List<String> tags, List<Map<String, Object>> valuesList) {
        try {
            List<String> entityIds = valuesList.stream().map(p -> org.apache.commons.collections.MapUtils.getString(p, "entity_id")).distinct().collect(Collectors.toList());
            String storeModel = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
            RecordSet storeRs = rs.getMeta().get(storeModel);
            List<Map<String, String>> tagsList = new ArrayList<>();
            List<Map<String, Object>> fieldsList = new ArrayList<>();
            for (Map<String, Object> valueItem : valuesList) {
                // time 不用去除
                Map<String, String> tagItem = new HashMap<>();
                for (String tagName : tags) {
                    if (valueItem.containsKey(tagName) && valueItem.get(tagName) != null) {
                        tagItem.put(tagName, valueItem.get(tagName).toString());
                    }
                    valueItem.remove(tagName);
                }
                tagsList.add(tagItem);
                fieldsList.add(valueItem);
            }
            storeRs.call("batchInsert", "", measurement, "", tagsList, fieldsList);
        } catch (Exception e) {
            logger.error("thing服务, createGroupData保存数据异常，measurement：{}, tags:{}, valuesList:{}", measurement, tags, valuesList);
            throw new UserException("保存失败，请检查参数或者联系管理员");
        }
        return true;
    }

    @SDK.MethodService(description = "查询历史工况聚合后的结果")
    public List<Map<String, Object>> searchGroupData(RecordSet rs, Filter filter, List<String> properties, String measurement, Integer limit, Integer offset, String order) {
        try {
            if (limit == null || limit <= 0 || limit > 100000) {
                throw new UserException("查询行数不能为空或0，不能小于0且不能大于100000");
            }
            if (offset == null || offset < 0) {
                offset = 0;
            }
            for (Object filterOp : filter) {
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                if ("entity_id".equals(field)) {
                    if (child.getValue() == null) {
                        return new ArrayList<>();
                    }
                    if (child.getValue() instanceof List && ((List<?>) child.getValue()).isEmpty()) {
                        return new ArrayList<>();
                    }
                }
            }
            String propertyStr = "*";
            if (properties != null && properties.size() > 0) {
                propertyStr = String.join(",", properties);
            }
            String storeModel = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
            RecordSet storeRs = rs.getMeta().get(storeModel);
            List<Map<String, Object>> valuesList = (List) storeRs.call("queryByFilter", filter, "", "", measurement, propertyStr, limit, offset);
            if (valuesList == null || valuesList.size() <= 0) {
                return valuesList;
            }
            for (Map<String, Object> valueItem : valuesList) {
                String time = DateUtil.formatHistoryDateTime((String) valueItem.get("time"));
                valueItem.put("time", time);
            }
            return valuesList;
        } catch (Exception e) {
            logger.error("thing服务，searchGroupData接口异常，参数:properties:{}, measurement:{},limit:{}, offset:{},order:{}", properties, measurement, limit, offset, order, e);
            throw new UserException("查询异常:" + e.getMessage());
        }
    }

    @SDK.MethodService(description = "聚合查询last")
    public List<Map<String, Object>> queryLastGroup(RecordSet rs,
                                                    List<String> entityIds,
                                                    List<String> customPropertyIds,
                                                    long startTime,
                                                    long endTime,
                                                    Integer interval,
                                                    String timeUnit) {
        String storeModel = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        RecordSet storeRs = rs.getMeta().get(storeModel);
        String intervalUnit = interval + timeUnit;
        List<Map<String, Object>> result = new ArrayList<>();
        Map<String, List<Map<String, Object>>> entityData = new HashMap<>();
        for (String measurement : measurements) {
            List<Map<String, Object>> dataList = (List) storeRs.call("queryLastGroup", "", "", measurement, entityIds, customPropertyIds, startTime, endTime, intervalUnit, "custom_property_id");
            if (dataList == null || dataList.size() == 0) {
                continue;
            }
            for (Map<String, Object> dataItem : dataList) {
                Map<String, String> tags = (Map<String, String>) dataItem.get("tags");
                List<Map<String, Object>> values = (List<Map<String, Object>>) dataItem.get("values");
                if (values == null) {
                    values = new ArrayList<>();
                }
                values = values.stream().filter(bean -> bean.get("time") != null && !"".equals(bean.get("time").toString()) && !"null".equals(bean.get("time").toString())).collect(Collectors.toList());
                for (Map<String, Object> valueItem : values) {
                    valueItem.put("time", DateUtil.formatHistoryDateTime(valueItem.get("time").toString()));
                }
                String entityId = tags.get("entity_id");
                String customPropertyId = tags.get("custom_property_id");
                Map<String, Object> propertyData = new HashMap<>();
                propertyData.put("customPropertyId", customPropertyId);
                propertyData.put("data", values);
                List<Map<String, Object>> propertyList;
                if (entityData.containsKey(entityId)) {
                    propertyList = entityData.get(entityId);
                } else {
                    propertyList = new ArrayList<>();
                }
                propertyList.add(propertyData);
                entityData.put(entityId, propertyList);
            }
        }
        for (Map.Entry<String, List<Map<String, Object>>> entry : entityData.entrySet()) {
            String entityId = entry.getKey();
            List<Map<String, Object>> propertyData = entry.getValue();
            Map<String, Object> entityItem = new HashMap<>();
            entityItem.put("entityId", entityId);
            entityItem.put("propertyList", propertyData);
            result.add(entityItem);
        }
        return result;
    }

    /**
     * 上报历史测点值
     */
    @SDK.MethodService(name = "reportHistory", description = "上报历史测点值", auth = "reportHistory")
    public boolean reportHistory(RecordSet rs, List<Map<String, Object>> valuesList) {
        if (CollectionUtils.isEmpty(valuesList)) {
            logger.error("设备服务-->历史回补-->valuesList数据为空");
            return false;
        }
        try {
            RecordSet processorQueueRs = rs.getMeta().get("iiot_thing_data_report_queue");
            RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
            RecordSet storeRs = rs.getMeta().get("time_series_store");

            Map<String, String> entityModelMap = new HashMap<>();
            List<Map<String, Object>> doubleValuesList = new ArrayList<>();
            List<Map<String, Object>> stringValuesList = new ArrayList<>();
            List<Map<String, Object>> booleanValuesList = new ArrayList<>();
            List<Map<String, Object>> integerValuesList = new ArrayList<>();
            List<String> entityIds = new ArrayList<>();
            for (Map<String, Object> values : valuesList) {
                String entityId = MapUtils.getString(values, "entity_id");
                if (StringUtils.isNotBlank(entityId) && !entityIds.contains(entityId)) {
                    entityIds.add(entityId);
                }
            }
            entityIds = entityIds.stream().distinct().collect(Collectors.toList());
            List<Map<String, Object>> entityList = entityRs.search(Filter.in("id", entityIds),
                    Arrays.asList("is_enable", "stop_time"),
                    entityIds.size(), 0, "");
            if (entityList == null || entityList.size() == 0) {
                String errorReason = "设备服务-->历史回补-->物实体id不存在" + JSON.toJSONString(entityIds);
                logger.error(errorReason);
                return true;
            }
            List<String> existIds = entityList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
            Map<String, Long> entityStopTimeMap = new HashMap<>();
            for (Map<String, Object> entityItem : entityList) {
                String entityId = entityItem.get("id").toString();
                if (!CacheManager.entityStatusMap.containsKey(entityId)) {
                    if ("1".equals(entityItem.get("is_enable"))) {
                        CacheManager.entityStatusMap.put(entityId, true);
                    } else {
                        CacheManager.entityStatusMap.put(entityId, false);
                    }
                }
                if ("1".equals(entityItem.get("is_enable"))) {
                    continue;
                }
                if (entityItem.get("stop_time") == null) {
                    entityStopTimeMap.put(entityId, 0L);
                } else {
                    Long stopTimeTs = DateUtil.objToTimeMillis(entityItem.get("stop_time"));
                    entityStopTimeMap.put(entityId, stopTimeTs);
                }
            }
            Map<String, String> specialMap = null;
            for (Map<String, Object> values : valuesList) {
                // 公共参数统一处理
                String entityId = MapUtils.getString( values, "entity_id");
                String propertyId = MapUtils.getString(values, "property_id");
                long ts = MapUtils.getLongValue(values, "ts");
                String qs = MapUtils.getString(values, "qs");
                Object value = values.get("value");
                String modelId;
                if (entityModelMap.containsKey(entityId)) {
                    modelId = entityModelMap.get(entityId);
                } else {
                    modelId = (String) entityRs.call("getModelId", entityId);
                    entityModelMap.put(entityId, modelId);
                }
                if (StringUtils.isBlank(modelId)) {
                    logger.error("设备服务-->历史回补失败，找不到模型id, 数据:{}", values);
                    continue;
                }
                ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
                if (modelMeta == null) {
                    logger.error("设备服务-->历史回补失败，找不到ModelMeta, 模型id:{}, 数据:{}", modelId, values);
                    continue;
                }
                if (value instanceof String) {
                    // 针对string值做特殊异常字符去除
                    if (specialMap == null) {
                        specialMap = getSpecialMap();
                    }
                    for (String key : specialMap.keySet()) {
                        String propertyValueStr = (String) value;
                        if (propertyValueStr.contains(key)) {
                            value = propertyValueStr.replace(key, specialMap.get(key));
                        }
                    }
                }
                Map<String, Object> valueMap = (Map<String, Object>) storeRs.call("changeToStoreMap", ts, ts, entityId, propertyId, ts, qs, value);
                if (!CacheManager.entityStatusMap.containsKey(entityId)) {
                    CacheManager.entityStatusMap.put(entityId, false);
                }
                if (entityStopTimeMap.containsKey(entityId)) {
                    Long stopTimeTs = entityStopTimeMap.get(entityId);
                    if (stopTimeTs < ts) {
                        String errorMsg = String.format("设备服务-->历史回补-->设备已停用：%s", entityId);
                        logger.error(errorMsg);
                        continue;
                    }
                }
                if (existIds.size() == 0 || !existIds.contains(entityId)) {
                    String errorMsg = String.format("设备服务-->历史回补-->设备不存在：%s", entityId);
                    logger.error(errorMsg);
                    continue;
                }
                // 每条值都要当做设备值上报
                Tuple4<Boolean, Object, PropertyMeta, String> checkValueResult = (Tuple4) processorQueueRs.call("checkValue", rs, modelMeta, value, entityId, propertyId);
                if (!checkValueResult.getItem1()) {
                    continue;
                }
                value = checkValueResult.getItem2();
                if (value instanceof Double) {
                    doubleValuesList.add(valueMap);
                } else if (value instanceof String) {
                    stringValuesList.add(valueMap);
                } else if (value instanceof Boolean) {
                    booleanValuesList.add(valueMap);
                } else if (value instanceof Integer || value instanceof Long) {
                    integerValuesList.add(valueMap);
                } else {
                    logger.error("设备服务-->历史回补异常，value的类型不对，类型:{}, 值:{}", value.getClass(), values);
                }
            }
            if (doubleValuesList.size() > 0) {
                storeRs.call("saveToRestoreFile", doubleValuesList, "device_tag_value_double");
            }
            if (stringValuesList.size() > 0) {
                storeRs.call("saveToRestoreFile", stringValuesList, "device_tag_value_string");
            }
            if (booleanValuesList.size() > 0) {
                storeRs.call("saveToRestoreFile", booleanValuesList, "device_tag_value_boolean");
            }
            if (integerValuesList.size() > 0) {
                storeRs.call("saveToRestoreFile", integerValuesList, "device_tag_value_int");
            }
        } catch (Exception e) {
            logger.error("设备服务-->历史回补异常", e);
            return false;
        }
        return true;
    }

    /**
     * 上报zip历史测点值
     */
    @SDK.MethodService(name = "reportZipHistory", description = "上报历史测点值", auth = "reportZipHistory")
    public boolean reportZipHistory(RecordSet rs, byte[] valuesListBytes) {
        if (valuesListBytes == null || valuesListBytes.length == 0) {
            logger.error("设备服务-->历史回补-->valuesListBytes数据为空");
            return false;
        }
        try {
            byte[] decompressGzipData = GzipHelper.decompressGzipData(valuesListBytes);
            List<Map<String, Object>> valuesList = (List<Map<String, Object>>) JSON.parse(decompressGzipData);
            if (CollectionUtils.isEmpty(valuesList)) {
                logger.error("设备服务-->历史回补-->解压缩后的valuesList数据为空");
                return false;
            }
            RecordSet processorQueueRs = rs.getMeta().get("iiot_thing_data_report_queue");
            RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
            RecordSet storeRs = rs.getMeta().get("time_series_store");

            Map<String, String> entityModelMap = new HashMap<>();
            List<Map<String, Object>> doubleValuesList = new ArrayList<>();
            List<Map<String, Object>> stringValuesList = new ArrayList<>();
            List<Map<String, Object>> booleanValuesList = new ArrayList<>();
            List<Map<String, Object>> integerValuesList = new ArrayList<>();
            List<String> entityIds = new ArrayList<>();
            for (Map<String, Object> values : valuesList) {
                String entityId = MapUtils.getString(values, "e");
                if (StringUtils.isNotBlank(entityId) && !entityIds.contains(entityId)) {
                    entityIds.add(entityId);
                }
            }
            List<Map<String, Object>> entityList = entityRs.search(Filter.in("id", entityIds),
                    Arrays.asList("is_enable", "stop_time"),
                    entityIds.size(), 0, "");
            if (entityList == null || entityList.size() == 0) {
                String errorReason = "设备服务-->历史回补-->物实体id不存在" + JSON.toJSONString(entityIds);
                logger.error(errorReason);
                return true;
            }
            List<String> existIds = entityList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
            Map<String, Long> entityStopTimeMap = new HashMap<>();
            for (Map<String, Object> entityItem : entityList) {
                String entityId = entityItem.get("id").toString();
                if (!CacheManager.entityStatusMap.containsKey(entityId)) {
                    if ("1".equals(entityItem.get("is_enable"))) {
                        CacheManager.entityStatusMap.put(entityId, true);
                    } else {
                        CacheManager.entityStatusMap.put(entityId, false);
                    }
                }
                if ("1".equals(entityItem.get("is_enable"))) {
                    continue;
                }
                if (entityItem.get("stop_time") == null) {
                    entityStopTimeMap.put(entityId, 0L);
                } else {
                    Long stopTimeTs = DateUtil.objToTimeMillis(entityItem.get("stop_time"));
                    entityStopTimeMap.put(entityId, stopTimeTs);
                }
            }
            Map<String, String> specialMap = null;
            for (Map<String, Object> values : valuesList) {
                // 公共参数统一处理
                String entityId = MapUtils.getString(values, "e");
                String propertyId = MapUtils.getString(values, "p");
                long ts = MapUtils.getLongValue(values, "t");
                String qs = MapUtils.getString(values, "q");
                Object value = values.get("v");
                String modelId;
                if (entityModelMap.containsKey(entityId)) {
                    modelId = entityModelMap.get(entityId);
                } else {
                    modelId = (String) entityRs.call("getModelId", entityId);
                    entityModelMap.put(entityId, modelId);
                }
                if (StringUtils.isBlank(modelId)) {
                    logger.error("设备服务-->历史回补失败，找不到模型id, 数据:{}", values);
                    continue;
                }
                ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
                if (modelMeta == null) {
                    logger.error("设备服务-->历史回补失败，找不到ModelMeta, 模型id:{}, 数据:{}", modelId, values);
                    continue;
                }
                if (value instanceof String) {
                    // 针对string值做特殊异常字符去除
                    if (specialMap == null) {
                        specialMap = getSpecialMap();
                    }
                    for (String key : specialMap.keySet()) {
                        String propertyValueStr = (String) value;
                        if (propertyValueStr.contains(key)) {
                            value = propertyValueStr.replace(key, specialMap.get(key));
                        }
                    }
                }
                Map<String, Object> valueMap = (Map<String, Object>) storeRs.call("changeToStoreMap", ts, ts, entityId, propertyId, ts, qs, value);
                if (!CacheManager.entityStatusMap.containsKey(entityId)) {
                    CacheManager.entityStatusMap.put(entityId, false);
                }
                if (entityStopTimeMap.containsKey(entityId)) {
                    Long stopTimeTs = entityStopTimeMap.get(entityId);
                    if (stopTimeTs < ts) {
                        String errorMsg = String.format("设备服务-->历史回补-->设备已停用：%s", entityId);
                        logger.error(errorMsg);
                        continue;
                    }
                }
                if (existIds.size() == 0 || !existIds.contains(entityId)) {
                    String errorMsg = String.format("设备服务-->历史回补-->设备不存在：%s", entityId);
                    logger.error(errorMsg);
                    continue;
                }
                // 每条值都要当做设备值上报
                Tuple4<Boolean, Object, PropertyMeta, String> checkValueResult = (Tuple4) processorQueueRs.call("checkValue", rs, modelMeta, value, entityId, propertyId);
                if (!checkValueResult.getItem1()) {
                    continue;
                }
                value = checkValueResult.getItem2();
                if (value instanceof Double) {
                    doubleValuesList.add(valueMap);
                } else if (value instanceof String) {
                    stringValuesList.add(valueMap);
                } else if (value instanceof Boolean) {
                    booleanValuesList.add(valueMap);
                } else if (value instanceof Integer || value instanceof Long) {
                    integerValuesList.add(valueMap);
                } else {
                    logger.error("设备服务-->历史回补异常，value的类型不对，类型:{}, 值:{}", value.getClass(), values);
                }
            }
            if (doubleValuesList.size() > 0) {
                storeRs.call("saveToRestoreFile", doubleValuesList, "device_tag_value_double");
            }
            if (stringValuesList.size() > 0) {
                storeRs.call("saveToRestoreFile", stringValuesList, "device_tag_value_string");
            }
            if (booleanValuesList.size() > 0) {
                storeRs.call("saveToRestoreFile", booleanValuesList, "device_tag_value_boolean");
            }
            if (integerValuesList.size() > 0) {
                storeRs.call("saveToRestoreFile", integerValuesList, "device_tag_value_int");
            }
            for (Map<String, String> afterProcess : afterProcesses) {
                for (Map.Entry<String, String> entry : afterProcess.entrySet()) {
                    rs.getMeta().get(entry.getKey()).call(entry.getValue(), new ArrayList<>(valuesList));
                }
            }
        } catch (Exception e) {
            logger.error("设备服务-->历史回补异常", e);
            return false;
        }
        return true;
    }

    /**
     * 添加历史回补数据的后置处理方法，已存在的相同模型与方法不重复添加
     */
    public void addAfterProcess(RecordSet rs, String modelName, String serviceName) {
        Map<String, String> process = Collections.singletonMap(modelName, serviceName);
        if (!afterProcesses.contains(process)) {
            afterProcesses.add(process);
        }
    }

    /**
     * 去除特殊字符{'\0', '\u0001', '\u0002', '\u0003', '\u0004', '\u0005', '\u0006', '\u0007', '\b', '\u000B', '\f', '\u000E', '\u000F', '\u0010', '\u0011', '\u0012', '\u0013', '\u0014', '\u0015', '\u0016', '\u0017', '\u0018', '\u0019', '\u001A', '\u001B', '\u001C', '\u001D', '\u001E', '\u001F', '&', '>', '\n', '\r', '\t', '\''};
     */
    private Map<String, String> getSpecialMap() {
        Map<String, String> specialMap = new HashMap<>();
        specialMap.put("\0", "");
        specialMap.put("\u0001", "");
        specialMap.put("\u0002", "");
        specialMap.put("\u0003", "");
        specialMap.put("\u0004", "");
        specialMap.put("\u0005", "");
        specialMap.put("\u0006", "");
        specialMap.put("\u0007", "");
        specialMap.put("\b", "");
        specialMap.put("\u000B", "");
        specialMap.put("\f", "");
        specialMap.put("\u000E", "");
        specialMap.put("\u000F", "");
        specialMap.put("\u0010", "");
        specialMap.put("\u0011", "");
        specialMap.put("\u0012", "");
        specialMap.put("\u0013", "");
        specialMap.put("\u0014", "");
        specialMap.put("\u0015", "");
        specialMap.put("\u0016", "");
        specialMap.put("\u0017", "");
        specialMap.put("\u0018", "");
        specialMap.put("\u0019", "");
        specialMap.put("\u001A", "");
        specialMap.put("\u001B", "");
        specialMap.put("\u001C", "");
        specialMap.put("\u001D", "");
        specialMap.put("\u001E", "");
        specialMap.put("\u001F", "");
        specialMap.put("&", "");
        specialMap.put(">", "");
        specialMap.put("\n", "");
        specialMap.put("\r", "");
        specialMap.put("\t", "");
        specialMap.put("'", " ");
        return specialMap;
    }


    private List<Map<String, Object>> getAggregationResult(String aggregation,
                                                           RecordSet rs,
                                                           List<String> entityIds,
                                                           List<String> customPropertyIds,
                                                           Long startTime,
                                                           Long endTime) {
        Set<String> measurements;
        if (customPropertyIds == null || customPropertyIds.size() == 0) {
            measurements = new HashSet<>();
            measurements.add("device_tag_value_int");
            measurements.add("device_tag_value_double");
            if ("first".equals(aggregation) || "last".equals(aggregation)) {
                measurements.add("device_tag_value_boolean");
                measurements.add("device_tag_value_string");
            }
        } else {
            measurements = getMeasurements(rs, entityIds, customPropertyIds);
            // 布尔和字符类型的值不能做聚合
            if (!"first".equals(aggregation) && !"last".equals(aggregation)) {
                measurements.remove("device_tag_value_boolean");
                measurements.remove("device_tag_value_string");
            }
        }
        if (measurements.size() == 0) {
            return new ArrayList<>();
        }
        String storeModel = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
        RecordSet storeRs = rs.getMeta().get(storeModel);
        List<Map<String, Object>> result = new ArrayList<>();
        List<Map<String, Object>> resultByQuery;
        for (String measurement : measurements) {
            switch (aggregation) {
                case "min": {
                    resultByQuery = (List) storeRs.call("queryMin", "", "", measurement, entityIds, customPropertyIds, startTime, endTime);
                    break;
                }
                case "max": {
                    resultByQuery = (List) storeRs.call("queryMax", "", "", measurement, entityIds, customPropertyIds, startTime, endTime);
                    break;
                }
                case "mean": {
                    resultByQuery = (List) storeRs.call("queryMean", "", "", measurement, entityIds, customPropertyIds, startTime, endTime);
                    break;
                }
                case "sum": {
                    resultByQuery = (List) storeRs.call("querySum", "", "", measurement, entityIds, customPropertyIds, startTime, endTime);
                    break;
                }
                case "range": {
                    resultByQuery = (List) storeRs.call("queryRange", "", "", measurement, entityIds, customPropertyIds, startTime, endTime);
                    break;
                }
                case "first": {
                    resultByQuery = (List) storeRs.call("queryFirst", "", "", measurement, entityIds, customPropertyIds, startTime, endTime);
                    break;
                }
                case "last": {
                    resultByQuery = (List) storeRs.call("queryLast", "", "", measurement, entityIds, customPropertyIds, startTime, endTime);
                    break;
                }
                default: {
                    continue;
                }
            }
            if (resultByQuery == null || resultByQuery.size() <= 0) {
                continue;
            }
            for (Map<String, Object> propertyData : resultByQuery) {
                List<Map<String, Object>> values = (List<Map<String, Object>>) propertyData.get("values");
                if (values == null || values.size() == 0) {
                    continue;
                }
                Map<String, Object> valueItem = values.get(0);
                String time = DateUtil.formatHistoryDateTime((String) valueItem.get("time"));
                valueItem.put("time", time);
                Map<String, String> tags = (Map<String, String>) propertyData.get("tags");
                String entityId = tags.get("entity_id");
                String customPropertyId = tags.get("custom_property_id");
                String model_id = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
                if (StringUtils.isBlank(model_id)) {
                    continue;
                }
                // 注意属性可能已被删除
                PropertyMeta propertyMeta = PropertyUtil.getPropertyById(rs, model_id, customPropertyId);
                if (propertyMeta == null) {
                    continue;
                }
                String propertyId = DataUtil2.transFinalId2OriginalId(propertyMeta.getAttrAsStr("id"));
                Map<String, Object> resultItem = new HashMap<>();
                resultItem.put("entity_id", entityId);
                resultItem.put("property_id", propertyId);
                resultItem.put("custom_property_id", customPropertyId);
                resultItem.putAll(valueItem);
                result.add(resultItem);
            }
        }
        return result;
    }

    private Set<String> getMeasurements(RecordSet rs, List<String> entityIds, List<String> propertyIds) {
        Set<String> measurements = new HashSet<>();
        for (String entityId : entityIds) {
            if (measurements.size() == 4) {
                break;
            }
            String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
            for (String propertyId : propertyIds) {
                if (measurements.size() == 4) {
                    break;
                }
                // 注意属性可能已被删除
                PropertyMeta propertyMeta = PropertyUtil.getPropertyById(rs, modelId, propertyId);
                if (propertyMeta == null) {
                    continue;
                }
                String data_type = propertyMeta.getAttrAsStr("data_type");
                switch (data_type) {
                    case "Integer":
                    case "Long": {
                        measurements.add("device_tag_value_int");
                        break;
                    }
                    case "Double": {
                        measurements.add("device_tag_value_double");
                        break;
                    }
                    case "Boolean": {
                        measurements.add("device_tag_value_boolean");
                        break;
                    }
                    default: {
                        measurements.add("device_tag_value_string");
                    }
                }
            }
        }
        return measurements;
    }

    private List<String> getPropertyIdsByFilter(Filter filter) {
        if (filter == null) {
            return new ArrayList<>();
        }
        List<String> result = new ArrayList<>();
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = child.getField().toString();
            Object value = child.getValue();
            if ("custom_property_id".equals(field)) {
                if ("in".equals(child.getOp())) {
                    result.addAll((List) value);
                } else if ("like".equals(child.getOp()) || "=".equals(child.getOp())) {
                    result.add(value.toString().replace("%", ""));
                }
            }
        }
        return result.stream().distinct().collect(Collectors.toList());
    }

    private List<String> getEntityIdsByFilter(Filter filter) {
        if (filter == null) {
            return new ArrayList<>();
        }
        List<String> result = new ArrayList<>();
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = child.getField().toString();
            Object value = child.getValue();
            if ("entity_id".equals(field)) {
                if ("in".equals(child.getOp())) {
                    result.addAll((List) value);
                } else if ("like".equals(child.getOp()) || "=".equals(child.getOp())) {
                    result.add(value.toString().replace("%", ""));
                }
            }
        }
        return result.stream().distinct().collect(Collectors.toList());
    }


    /**
     * @param filter
     * @return item1为开始时间，item2为结束时间
     */
    private Tuple<Long, Long> getSearchConditionTime(Filter filter) {
        Long startTime = null;
        Long endTime = null;
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = child.getField().toString();
            Object value = child.getValue();
            if ("time".equals(field)) {
                if (">=".equals(child.getOp()) || ">".equals(child.getOp())) {
                    startTime = (Long) child.getValue();
                } else if ("<".equals(child.getOp())) {
                    endTime = (Long) child.getValue();
                } else if ("<=".equals(child.getOp())) {
                    endTime = (Long) child.getValue() + 1;
                }
            }
        }
        return new Tuple<>(startTime, endTime);
    }
}
