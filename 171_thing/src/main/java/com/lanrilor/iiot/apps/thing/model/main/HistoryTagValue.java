/*
 * Serves tag history queries for one thing entity over a time-series store, as model service
 * methods returning chart series, raw paged rows, counts, aggregates, recent-value summaries and
 * view descriptors. Public methods first read entity and property ids from the caller's Filter and
 * then rewrite that same Filter in place: basic_time becomes a millisecond "time" bound,
 * custom_property_id becomes an "in" over entityId_propertyId keys, and the entity_id term is
 * dropped. Each property's data type picks one of four measurements, and queries run per
 * measurement against the store model named by getDefault_store_model. With a valid condition, the
 * store first returns the time windows where it holds, and data is then read only inside them.
 * Rows pass through dealHistoryDataList, which splits the composite key, attaches entity and
 * property names and turns epoch or ISO times into local time strings, while a static map caches
 * entity names across calls.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.thing.common.AggregationType;
import com.lanrilor.iiot.apps.thing.common.DateUtil;
import com.lanrilor.iiot.apps.thing.common.FrequencyReductionType;
import com.lanrilor.iiot.apps.thing.common.HistoryTagLimitUtils;
import com.lanrilor.iiot.apps.thing.common.PropertyUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.enums.AggStrategyEnums;
import com.lanrilor.iiot.apps.thing.common.enums.HistoryReqEnums;
import com.lanrilor.iiot.apps.thing.common.poland.ConditionCustom;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes the class as a data model; every column below is declared with isStore(Bool.False), so
 * none is persisted and row content comes from the time-series store through the service methods.
 */
@SDK.Model(name = "iiot_thing_entity_history_tagvalue", type = SDK.Model.ModelType.Data, displayName = "测点历史值")
public class HistoryTagValue extends Model {
    private static final Logger logger = LoggerFactory.getLogger(HistoryTagValue.class);

    /**
     * Local time of a sample, filled by dealHistoryDataList from the store's time value, and also
     * the field whose filter terms are converted to epoch-millisecond "time" bounds.
     */
    static Property basic_time = Property.String().displayName("basic_time").isStore(Bool.False);

    /**
     * Filled from the store's ts epoch milliseconds in the JVM default zone; a ts of 0 or null
     * gives null.
     */
    static Property generation_time = Property.String().displayName("basic_time").isStore(Bool.False);

    /**
     * Filled from cloud_ts the same way as generation_time; 0 or null gives null.
     */
    static Property cloud_time = Property.String().displayName("basic_time").isStore(Bool.False);

    /**
     * Property display name, copied onto a row only when getPropertyList found that property.
     */
    static Property name = Property.String().displayName("basic_time").isStore(Bool.False);

    /**
     * In store rows this holds entityId_propertyId; after dealHistoryDataList it holds the part
     * after the first underscore, and filter terms on it are rewritten to the composite form
     * before any query.
     */
    static Property custom_property_id = Property.String().displayName("basic_time").isStore(Bool.False);

    /**
     * Sample value as returned by the store; bitMapByCondition stores it as a Double when its text
     * parses as one and as received otherwise.
     */
    static Property current_value = Property.String().displayName("basic_time").isStore(Bool.False);

    /**
     * Quality flag from the store; rows whose qs key maps to null are removed after
     * frequency-reduced queries, and the value "bad" is echoed into recent-value rows.
     */
    static Property qs = Property.String().displayName("basic_time").isStore(Bool.False);

    /**
     * Input-only condition list; service methods receive it serialized and test it with
     * hasEasyCondition before use.
     */
    static Property condition = Property.List().displayName("条件").length(50000).isStore(Bool.False);

    /**
     * Keys 1 to 5 select the reduction interval named in the labels, with 5 (standard) as default;
     * in standard mode parseReductionFrequencyStrategy decides from the data volume whether to
     * reduce at all.
     */
    static Property reduction_strategy = Property.Enum().displayName("降频策略").length(50000).isStore(Bool.False).values(new LinkedHashMap<String, String>() {{
        put("1", "1分钟");
        put("2", "5分钟");
        put("3", "10分钟");
        put("4", "1小时");
        put("5", "标准");
    }}).defaultValue("5");

    /**
     * Input-only list of aggregation strategy names consumed by searchByAggType, bitMapByCondition
     * and the aggregation grid loader.
     */
    static Property agg_strategy = Property.List().displayName("聚合策略").length(50000).isStore(Bool.False);

    //缓存 entityId - entityName
    private static ConcurrentHashMap<String, String> entityIdName = new ConcurrentHashMap<>();

    //更新entityId - entityName
    public static void setEntityIdNameCache(String entityId, String entityName) {
        // The cache maps entity id to name for getEntityNameById; once it holds more than 100000
        // entries it is emptied whole before the new pair is added, which bounds its size without
        // per-entry eviction.
        if (entityIdName.size() > 100000) {
            entityIdName.clear();
        }
        entityIdName.put(entityId, entityName);
    }

    //删除entityId - entityName
    public static void removeEntityIdNameCache(String entityId) {
        // Blank input does nothing; otherwise the value may carry several ids separated by commas,
        // so "e1,e2" removes both entries, and StringUtils.split skips empty pieces such as the
        // gap in "e1,,e2".
        if (StringUtils.isBlank(entityId)) {
            return;
        }
        String[] ids = StringUtils.split(entityId, ",");
        for (String id : ids) {
            entityIdName.remove(id);
        }
    }

    //根据实体、测点、时间过滤查询所有数据，用于图表
    //该方法只能查询同实体的历史数据
    @SDK.MethodService(name = "searchByCondition", description = "图表")
    public Map<String, List<Map<String, Object>>> searchByCondition(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order, String condition) {
        //条件无效时置空
        Boolean hasCondition = hasEasyCondition(condition);
        // An unusable condition is nulled, so later branches that test the string with isNotBlank
        // take the raw-data path.
        if (!hasCondition) {
            condition = null;
        }
        // Entity ids must be read before the loop below rewrites the filter, since that loop drops
        // the entity_id term; anything other than exactly one entity yields an empty map rather
        // than an error.
        List<String> entityIds = getEntityIdsByFilter(filter);
        if (entityIds.size() != 1) {
            return new HashMap<>();
        }
        // Property ids come from the untouched custom_property_id term: an "in" list, or one "="
        // or "like" value with % removed, with duplicates dropped; zero ids or more than 10000
        // raise an error.
        List<String> propertyIds = getPropertyIdsByFilter(filter);
        if (propertyIds.size() == 0) {
            throw new AppException("查询的属性数量不能为0");
        } else if (propertyIds.size() > 10000) {
            throw new AppException("查询的属性数量不能大于10000");
        }
        // The row limit is normalised: null, zero, negative or above 1,000,000 becomes 1,000,000,
        // and the result is then lowered to the per-tag cap HistoryTagLimitUtils gives for this
        // property count, so a limit of 0 for 5 properties ends at the smaller of 1,000,000 and
        // the cap for 5.
        if (limit == null || limit <= 0 || limit > 1000000) {
            limit = 1000000;
        }
        // A missing or negative offset starts at the first row.
        if (offset == null || offset < 0) {
            offset = 0;
        }
        int tagLimit = HistoryTagLimitUtils.getHistoryTagLimit(propertyIds.size());
        if (limit > tagLimit) {
            limit = tagLimit;
        }
        // Store rows are keyed by entityId + "_" + propertyId, so entity E1 with properties P1 and
        // P2 gives [E1_P1, E1_P2].
        List<String> custom_property_ids = new ArrayList<>();
        for (String entityId : entityIds) {
            for (String propertyId : propertyIds) {
                custom_property_ids.add(entityId + "_" + propertyId);
            }
        }
        Filter.FilterOp entityFilterOp = null;
        //将用户给的过滤条件 basicTime 与 自定义 custPropIds做处理
        for (Object filterOp : filter) {
            // The loop mutates the caller's filter in place: a parseable basic_time value becomes
            // a "time" term in epoch milliseconds with its operator kept, custom_property_id
            // becomes an "in" over the composite keys, and the entity_id term is noted for
            // removal. A blank or unparseable time value is left as a basic_time term.
            if (!(filterOp instanceof Filter.FilterOp))
                continue;

            Filter.FilterOp child = (Filter.FilterOp) filterOp;

            String field = child.getField().toString();

            Object value = child.getValue();

            //如果field 是 basicTime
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
        // Removal runs after the loop so the iteration is not disturbed; the entity is already
        // encoded in each composite key, so the store query no longer needs the entity_id term.
        filter.remove(entityFilterOp);

        Map<String, List<Map<String, Object>>> propertyValuesListMap = new HashMap<>();

        // The store model name is resolved on each call through the shared RS_STORE handle.
        String storeModel = (String) ThingConstant.Rs.RS_STORE.call("getDefault_store_model");
        // Columns requested for each raw row; dealHistoryDataList later converts ts and cloud_ts
        // and renames time to basic_time.
        String propertyStr = "custom_property_id,ts,cloud_ts,qs,current_value";

        //不用条件，查询原始数据
        String entityName = getEntityNameById(rs, entityIds.get(0));
        // The entity name comes from the static cache when possible. Without a condition,
        // properties are grouped by measurement and fetched in one batch query per measurement,
        // giving a map keyed as the store groups it; with a condition, each property is queried
        // alone inside the condition's time windows.
        if (!hasCondition) {
            Map<String, List<String>> measurementPropertyIds = getMeasurementPropertyIds(rs, entityIds.get(0), propertyIds);
            for (String measurement : measurementPropertyIds.keySet()) {
                List<String> propertyIdsByMeasurement = measurementPropertyIds.get(measurement);
                // Each query gets its own Filter object built from the rewritten terms, so the
                // custom_property_id value can be set per query.
                Filter filterByProperty = new Filter();
                filterByProperty.and(filter);
                //将property替换成custom_property_id
                convertPropertyFilter(filterByProperty, entityIds.get(0), propertyIds);
                Map<String, List<Map<String, Object>>> propertyIdValues = searchDataBatchProperty(rs, filterByProperty, entityIds, propertyIds, condition,
                        storeModel, propertyStr, measurement, entityName, limit, offset);
                // A null result means no rows, so properties without data are simply absent from
                // the returned map.
                if (propertyIdValues != null) {
                    propertyValuesListMap.putAll(propertyIdValues);
                }
            }
        } else {
            // Each property resolves its own measurement; a property whose metadata is missing
            // yields no measurement and is skipped.
            for (String propertyId : propertyIds) {
                ArrayList<String> list = new ArrayList<>();
                list.add(propertyId);
                Set<String> measurements = getMeasurements(rs, entityIds, list);
                if (CollectionUtils.isEmpty(measurements)) {
                    continue;
                }
                String measurement = new ArrayList<>(measurements).get(0);
                Filter filterByProperty = new Filter();
                filterByProperty.and(filter);
                //将property替换成custom_property_id
                convertPropertyFilter(filterByProperty, entityIds.get(0), propertyId);
                List<Map<String, Object>> res = searchData(rs, filterByProperty, entityIds, list, condition,
                        storeModel, propertyStr, measurement, limit, offset);
                if (res != null) {
                    // Results are keyed by the plain property id here, whereas the no-condition
                    // branch keeps the keys returned by the store.
                    propertyValuesListMap.put(propertyId, res);
                }
            }
        }
        return propertyValuesListMap;
    }

    //根据实体、测点、时间过滤查询所有数据，用于图表
    //该方法只能查询同实体的历史数据
    @SDK.MethodService(name = "searchByConditionStrategy", description = "根据降频策略查询图表")
    public Map<String, List<Map<String, Object>>> searchByConditionStrategy(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order, String condition, Tuple<Boolean, String> strategy) {
        //条件无效时置空
        Boolean hasCondition = hasEasyCondition(condition);
        // Same preparation as searchByCondition, but with a ceiling of 100000 on properties and
        // rows, the bitmap tag limit, and a strategy whose first item turns on frequency reduction
        // and whose second item is the interval.
        if (!hasCondition) {
            condition = null;
        }
        // Exactly one entity is required; any other count yields an empty map.
        List<String> entityIds = getEntityIdsByFilter(filter);
        if (entityIds.size() != 1) {
            return new HashMap<>();
        }
        List<String> propertyIds = getPropertyIdsByFilter(filter);
        if (propertyIds.size() == 0) {
            throw new AppException("查询的属性数量不能为0");
        } else if (propertyIds.size() > 100000) {
            throw new AppException("查询的属性数量不能大于100000");
        }
        // The limit defaults to 100000, is then capped by the bitmap tag limit for the property
        // count, and offset is normalised only after that.
        if (limit == null || limit <= 0 || limit > 100000) {
            limit = 100000;
        }
        Integer tagLimit = HistoryTagLimitUtils.getHistoryTagBitMapLimit(propertyIds.size());
        if (limit > tagLimit) {
            limit = tagLimit;
        }
        if (offset == null || offset < 0) {
            offset = 0;
        }
        // Composite keys entityId_propertyId used to rewrite the custom_property_id term.
        List<String> custom_property_ids = new ArrayList<>();
        for (String entityId : entityIds) {
            for (String propertyId : propertyIds) {
                custom_property_ids.add(entityId + "_" + propertyId);
            }
        }
        Filter.FilterOp entityFilterOp = null;
        //将用户给的过滤条件 basicTime 与 自定义 custPropIds做处理
        for (Object filterOp : filter) {
            // Same in-place rewrite as searchByCondition, so a caller such as bitMapByCondition
            // sees its filter changed after this returns.
            if (!(filterOp instanceof Filter.FilterOp))
                continue;

            Filter.FilterOp child = (Filter.FilterOp) filterOp;

            String field = child.getField().toString();

            Object value = child.getValue();

            //如果field 是 basicTime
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

        // Here the store model name is read through the time_series_store record set, and the
        // entity name is fetched directly rather than from the cache; a missing entity raises an
        // error instead of giving an empty name.
        String storeModel = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
        String propertyStr = "custom_property_id,ts,cloud_ts,qs,current_value";
        List<Map<String, Object>> entityList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").
                call("search_origin", Filter.equal("id", entityIds.get(0)), Collections.singletonList("name"),
                        1, 0, "");
        if (CollectionUtils.isEmpty(entityList)) {
            throw new AppException("找不到指定实体");
        }
        String entityName = MapUtils.getString(entityList.get(0), "name");

        Map<String, List<Map<String, Object>>> propertyValuesListMap = new HashMap<>();

        //不用条件，查询原始数据
        if (!hasCondition) {
            // Without a condition, one batch query runs per measurement, and the strategy decides
            // between the plain and frequency-reduced batch calls.
            Map<String, List<String>> measurementPropertyIds = getMeasurementPropertyIds(rs, entityIds.get(0), propertyIds);
            for (String measurement : measurementPropertyIds.keySet()) {
                List<String> propertyIdsByMeasurement = measurementPropertyIds.get(measurement);
                Filter filterByProperty = new Filter();
                filterByProperty.and(filter);
                //将property替换成custom_property_id
                convertPropertyFilter(filterByProperty, entityIds.get(0), propertyIds);
                Map<String, List<Map<String, Object>>> propertyIdValues = searchDataBatchPropertyAndFrequency(rs, filterByProperty, entityIds, propertyIds, condition,
                        strategy, storeModel, propertyStr, measurement, entityName, limit, offset);
                if (propertyIdValues != null) {
                    propertyValuesListMap.putAll(propertyIdValues);
                }
            }
        } else {
            // With a condition, each property is read alone through searchData1, which applies the
            // strategy inside the condition's time windows.
            for (String propertyId : propertyIds) {
                ArrayList<String> propertyIdList = new ArrayList<>();
                propertyIdList.add(propertyId);
                Set<String> measurements = getMeasurements(rs, entityIds, propertyIdList);
                if (CollectionUtils.isEmpty(measurements)) {
                    continue;
                }
                String measurement = new ArrayList<>(measurements).get(0);
                Filter filterByProperty = new Filter();
                filterByProperty.and(filter);
                //将property替换成custom_property_id
                convertPropertyFilter(filterByProperty, entityIds.get(0), propertyId);
                List<Map<String, Object>> res = searchData1(rs, filterByProperty, entityIds, propertyIdList, condition,
                        strategy, storeModel, propertyStr, measurement, limit, offset);
                if (res != null) {
                    propertyValuesListMap.put(propertyId, res);
                }
            }
        }
        return propertyValuesListMap;

    }

    //根据实体、测点、时间过滤查询tab数据，时间段数据list
    //该方法只能查询同实体的历史数据
    @SDK.MethodService(description = "根据时间段查询历史工况数据")
    public List<Map<String, Object>> searchByTimeList(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order, List<Map> timeList) {
        // A null time list becomes empty; each window map is then tagged with the single entity
        // id, which writes into the maps the caller passed.
        if (timeList == null) {
            timeList = new ArrayList<>();
        }
        List<String> entityIds = getEntityIdsByFilter(filter);
        if (entityIds.size() != 1) {
            return new ArrayList<>();
        }
        for (Map<String, Object> timeItem : timeList) {
            timeItem.put("entity_id", entityIds.get(0));
        }
        List<String> propertyIds = getPropertyIdsByFilter(filter);
        if (propertyIds.size() == 0) {
            throw new AppException("查询的属性数量不能为0");
        } else if (propertyIds.size() > 100000) {
            throw new AppException("查询的属性数量不能大于100000");
        }
        // All requested properties must share one measurement; none found gives an empty list and
        // more than one raises an error.
        Set<String> measurements = getMeasurements(rs, entityIds, new ArrayList<>(propertyIds));
        if (CollectionUtils.isEmpty(measurements)) {
            return new ArrayList<>();
        }
        if (measurements.size() > 1) {
            throw new AppException("不能一次性查询不同数据类型的历史数据");
        }
        String propertyStr = "custom_property_id,ts,cloud_ts,qs,current_value";
        String storeModelName = (String) ThingConstant.Rs.RS_STORE.call("getDefault_store_model");
        // The store's queryByFilterTimeList receives the filter as passed in together with the
        // windows; the loop returns on its first pass because the set holds exactly one
        // measurement at this point.
        for (String measurement : measurements) {
            List<Map<String, Object>> valuesList = (List<Map<String, Object>>) rs.getMeta().get(storeModelName).
                    call("queryByFilterTimeList", filter, "", "", measurement, propertyStr, limit, offset, timeList);
            return valuesList;
        }
        return new ArrayList<>();
    }

    //根据实体、测点、时间过滤查询所有数据
    //该方法只能查询同实体的历史数据
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Plain list query without a condition; delegates to searchByConditionOld, which returns
        // null when the filter names other than one entity.
        return searchByConditionOld(rs, filter, properties, limit, offset, order, null);
    }

    /**
     * List-returning variant: it rewrites the filter the same way, requires one measurement for
     * all properties and returns the rows merged into one list. The limit defaults to and is
     * capped at 100000, with no tag-limit step.
     */
    private List<Map<String, Object>> searchByConditionOld(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order, String condition) {
        Boolean hasCondition = hasEasyCondition(condition);
        if (!hasCondition) {
            condition = null;
        }
        List<String> entityIds = getEntityIdsByFilter(filter);
        if (entityIds.size() != 1) {
            return null;
        }
        List<String> propertyIds = getPropertyIdsByFilter(filter);
        if (propertyIds.size() == 0) {
            throw new AppException("查询的属性数量不能为0");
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
        //将用户给的过滤条件 basicTime 与 自定义 custPropIds做处理
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp))
                continue;

            Filter.FilterOp child = (Filter.FilterOp) filterOp;

            String field = child.getField().toString();

            Object value = child.getValue();

            //如果field 是 basicTime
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
        // Measurements are resolved after the rewrite from the plain ids kept in propertyIds; more
        // than one measurement raises an error because one query reads one measurement.
        Set<String> measurements = getMeasurements(rs, entityIds, new ArrayList<>(propertyIds));
        if (CollectionUtils.isEmpty(measurements)) {
            return new ArrayList<>();
        }
        if (measurements.size() > 1) {
            throw new AppException("不能一次性查询不同数据类型的历史数据");
        }
        List<Map<String, Object>> valuesList = new ArrayList<>();
        String storeModel = (String) ThingConstant.Rs.RS_STORE.call("getDefault_store_model");
        String propertyStr = "custom_property_id,ts,cloud_ts,qs,current_value";
        for (String measurement : measurements) {
            List<Map<String, Object>> res = searchData(rs, filter, entityIds, propertyIds, condition,
                    storeModel, propertyStr, measurement, limit, offset);
            if (res != null) {
                valuesList.addAll(res);
            }
        }
        return valuesList;
    }


    //只能查询同实体、同数据类型的历史数据条数
    //如果条件里，只有实体和时间，则走原始查询
    @SDK.MethodService(name = "countByCondition", description = "图表")
    public long countByCondition(RecordSet rs, Filter filter, String condition) {
        Boolean hasCondition = hasEasyCondition(condition);
        if (!hasCondition) {
            condition = null;
        }
        // A filter with zero or several entities raises an error here rather than returning an
        // empty result.
        List<String> entityIds = getEntityIdsByFilter(filter);
        if (entityIds.size() != 1) {
            throw new AppException("不能一次性查询不同实体的历史数据");
        }
        List<String> propertyIds = getPropertyIdsByFilter(filter);
        if (propertyIds.size() == 0) {
            throw new AppException("查询的属性数量不能为0");
        }
        // Property metadata must map to one measurement; when no property resolves, the count is
        // 0.
        Set<String> measurements = getMeasurements(rs, entityIds, new ArrayList<>(propertyIds));
        if (CollectionUtils.isEmpty(measurements)) {
            return 0;
        }
        if (measurements.size() > 1) {
            throw new AppException("不能一次性查询不同数据类型的历史数据");
        }
        List<String> custom_property_ids = new ArrayList<>();
        for (String entityId : entityIds) {
            for (String propertyId : propertyIds) {
                custom_property_ids.add(entityId + "_" + propertyId);
            }
        }
        Filter.FilterOp entityFilterOp = null;
        //将用户给的过滤条件 basicTime 与 自定义 custPropIds做处理
        for (Object filterOp : filter) {
            // Same in-place rewrite as the search methods; it must precede the count because
            // getSearchConditionTime reads the rewritten "time" terms.
            if (!(filterOp instanceof Filter.FilterOp))
                continue;

            Filter.FilterOp child = (Filter.FilterOp) filterOp;

            String field = child.getField().toString();

            Object value = child.getValue();

            //如果field 是 basicTime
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
        //统计次数 执行 count查询
        //由于一个实体的历史值是存在同个measurement中，所以查询count只需执行一次即可
        String measurement = measurements.toArray(new String[0])[0];
        // The store model name is resolved once more for the count calls.
        String storeModel = (String) ThingConstant.Rs.RS_STORE.call("getDefault_store_model");
        //如果条件里，只有实体和时间，则走原始查询
        if (StringUtils.isBlank(condition)) {
            // Without a condition, the store counts matching ts values directly over the rewritten
            // filter.
            return (long) rs.getMeta().get(storeModel).
                    call("queryCountByFilter", filter, "ts", "", "", measurement);
        } else {
            // With a condition, the store returns the windows where it holds within the filter's
            // time range and counting is limited to them; no window means no matching rows, so 0
            // is returned without a second call.
            String storeModelName = (String) ThingConstant.Rs.RS_STORE.call("getDefault_store_model");
            // Start and end come from the rewritten "time" terms, with an end bound given as "<="
            // moved up by 1 to make it exclusive.
            Tuple<Long, Long> searchConditionTime = getSearchConditionTime(filter);
            List<Map> timeList = (List<Map>) rs.getMeta().get(storeModelName).
                    call("searchTimeList", entityIds, condition, searchConditionTime.getItem1(), searchConditionTime.getItem2());
            if (timeList == null || timeList.size() == 0) {
                return 0;
            }
            return (long) rs.getMeta().get(storeModel).
                    call("queryCountByFilterTimeList", filter, "ts", "", "", measurement, timeList);
        }
    }


    //查询历史数据条数，不带条件
    public long count(RecordSet rs, Filter filter) {
        // Count without a condition; keeps the single-entity and single-measurement rules of
        // countByCondition.
        return countByCondition(rs, filter, null);
    }

    //根据实体、测点、聚合策略查询聚合策略值
    //该方法只能查询同实体的历史数据
    @SDK.MethodService(description = "聚合策略属性")
    public List<Map<String, Object>> searchByAggType(RecordSet rs, Filter filter, String condition, List<String> aggTypeList) {
        Boolean hasCondition = hasEasyCondition(condition);
        if (!hasCondition) {
            condition = null;
        }
        List<String> entityIds = getEntityIdsByFilter(filter);
        if (entityIds.size() != 1) {
            return new ArrayList<>();
        }
        List<String> propertyIds = getPropertyIdsByFilter(filter);
        if (propertyIds.size() == 0) {
            throw new AppException("查询的属性数量不能为0");
        } else if (propertyIds.size() > 100000) {
            throw new AppException("查询的属性数量不能大于100000");
        }

        // Aggregates are computed by calling store methods named after each strategy, so the store
        // record set is resolved once and reused.
        String storeModel = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
        RecordSet storeRs = rs.getMeta().get(storeModel);

        //先获取 basic_time
        Tuple<Long, Long> searchConditionTime = getBasicTimeByFilter(filter);
        // Bounds come straight from basic_time terms because this method does not rewrite the
        // filter; getBasicTimeByFilter turns them into a half-open millisecond range, and an end
        // stays null when its term is absent.
        Long startTimestamp = searchConditionTime.getItem1();
        Long endTimestamp = searchConditionTime.getItem2();

        // One result row per requested property, holding the plain id under both id and
        // custom_property_id; each strategy later adds a column named after itself.
        List<Map<String, Object>> propertyList = new ArrayList<>();
        for (String propertyId : propertyIds) {
            Map<String, Object> propertyMap = new HashMap<>();
            propertyMap.put("id", propertyId);
            propertyMap.put("custom_property_id", propertyId);
            propertyList.add(propertyMap);
        }

        //有历史条件，先查询历史条件区间
        if (StringUtils.isNotBlank(condition)) {
            //查询有效的时间区间 库态
            List<Map> timeList = (List<Map>) rs.getMeta().get(storeModel).
                    call("searchTimeList", entityIds, condition, searchConditionTime.getItem1(), searchConditionTime.getItem2());
            // With a condition, each strategy name is mapped to its time-window variant through
            // AggStrategyEnums; a strategy without such a variant is skipped and leaves no column.
            // Store rows are merged into the property row whose custom_property_id equals theirs,
            // under the original strategy name.
            for (String function : aggTypeList) {
                String functionByTime = AggStrategyEnums.getAggStrategyByTime(function);
                if (StringUtils.isNotBlank(functionByTime)) {
                    List<Map<String, Object>> list = (List<Map<String, Object>>) storeRs.call(functionByTime, entityIds, propertyIds, startTimestamp, endTimestamp, timeList);
                    if (CollectionUtils.isNotEmpty(list)) {
                        for (Map<String, Object> aggData : list) {
                            String customPropertyId = (String) aggData.get("custom_property_id");
                            Map<String, Object> propertyMap = propertyList.stream().filter(property -> property.get("custom_property_id").equals(customPropertyId)).findFirst().orElse(null);
                            if (propertyMap != null) {
                                propertyMap.put(function, aggData.get("value"));
                            }
                        }
                    }
                }
            }
        } else {
            // Without a condition, the strategy name itself is the store method called with entity
            // ids, property ids and the time range; rows whose custom_property_id matches no
            // requested property are ignored.
            for (String function : aggTypeList) {
                List<Map<String, Object>> resultByFunction = (List<Map<String, Object>>) storeRs.call(function, entityIds, propertyIds, startTimestamp, endTimestamp);
                if (CollectionUtils.isNotEmpty(resultByFunction)) {
                    for (Map<String, Object> aggData : resultByFunction) {
                        String customPropertyId = (String) aggData.get("custom_property_id");
                        Map<String, Object> propertyMap = propertyList.stream().filter(property -> property.get("custom_property_id").equals(customPropertyId)).findFirst().orElse(null);
                        if (propertyMap == null) {
                            continue;
                        }
                        propertyMap.put(function, aggData.get("value"));
                    }
                }
            }
        }
        return propertyList;
    }

    //根据需展示什么数据，选择数据类型，传递相应的动态表单
    @SDK.MethodService(name = "loadView", description = "根据数据类型，传递相应的动态表单")
    public Map<String, Object> loadView(RecordSet rs, Filter filter, String type, List<String> aggTypeList) {
        // The aggregation grid type returns before any filter checks and needs at least one
        // strategy.
        if ("history_tag_agg_strategy_grid".equals(type)) {
            if (CollectionUtils.isEmpty(aggTypeList)) {
                throw new AppException("【聚合策略】不允许为空");
            }
            return getAggStrategyLoadView(rs, aggTypeList);
        }


        // Other types need exactly one entity, whose model id is used to look up each property's
        // display name.
        List<String> entityIds = getEntityIdsByFilter(filter);
        if (entityIds.size() != 1) {
            throw new AppException("不能一次性查询不同实体的历史数据");
        }
        String entityId = entityIds.toArray(new String[0])[0];
        String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
        List<String> propertyIds = getPropertyIdsByFilter(filter);
        if (propertyIds.size() == 0) {
            throw new AppException("查询的属性数量不能为0");
        } else if (propertyIds.size() > 100000) {
            throw new AppException("查询的属性数量不能大于100000");
        }

        // Builds a form view descriptor for the iiot_thing app with "all" permissions and an empty
        // field map; nested maps are attached to their parents first and filled afterwards, and
        // since the parent holds the same map object the later puts appear in the result.
        Map<String, Object> data = new HashMap<>();
        data.put("app", "iiot_thing");

        Map<String, Object> advancedComponent = new HashMap<>();
        data.put("advancedComponent", advancedComponent);

        List<Map<String, Object>> uiScheme = new ArrayList<>();
        advancedComponent.put("uiScheme", uiScheme);

        Map<String, Object> uiSchemeItem = new HashMap<>();
        uiScheme.add(uiSchemeItem);
        uiSchemeItem.put("name", null);
        uiSchemeItem.put("signId", null);
        uiSchemeItem.put("signType", "uiScheme");
        uiSchemeItem.put("signContent", null);
        uiSchemeItem.put("isAdminData", null);

        List<String> permissions = new ArrayList<>();
        permissions.add("all");
        data.put("permissions", permissions);

        data.put("model", "iiot_thing_entity_history_tagvalue");

        data.put("fields", new HashMap<>());

        Map<String, Object> views = new HashMap<>();
        data.put("views", views);

        Map<String, Object> form = new HashMap<>();
        views.put("form", form);

        form.put("view_id", "histagvalue_search_form");

        Map<String, Object> body = new HashMap<>();
        form.put("body", body);
        List<Map<String, Object>> tabs = new ArrayList<>();
        body.put("tabs", tabs);

        // One tab per property, headed by the property's name and holding a custom body bound to
        // the plain property id; tab order follows the filter's property order.
        for (String propertyId : propertyIds) {
            PropertyMeta propertyMeta = PropertyUtil.getPropertyById(rs, modelId, propertyId);
            assert propertyMeta != null;
            String name = propertyMeta.getAttrAsStr("name");
            Map<String, Object> tab = new HashMap<>();
            tab.put("header", name);
            Map<String, Object> childBody = new HashMap<>();
            tab.put("body", childBody);

            childBody.put("type", "custom");
            childBody.put("field", propertyId);

            tab.put("tbar", new ArrayList());
            tabs.add(tab);
        }
        body.put("type", "form");
        body.put("customView", new ArrayList<>());

        Map<String, Object> authInfo = new HashMap<>();
        body.put("authInfo", authInfo);
        authInfo.put("id", "iiot_thing.iiot_thing_entity_history_tagvalue.histagvalue_search_form.form:master");
        authInfo.put("isDisplay", true);
        return data;
    }

    /**
     * Builds chart data: legend names, a sorted x axis of formatted sample times and one series
     * per property aligned to that axis, with optional per-series aggregate values. String-typed
     * properties are left out, and the reduction strategy is chosen from freqRedType before points
     * are fetched through searchByConditionStrategy.
     */
    @SDK.MethodService(description = "图表")
    public Map<String, Object> bitMapByCondition(RecordSet rs, Filter filter, String type, String condition, String freqRedType, List<String> aggTypeList) {
        Boolean hasCondition = hasEasyCondition(condition);
        if (!hasCondition) {
            condition = null;
        }
        // Several entities raise an error; the property count must be between 1 and 100000.
        List<String> entityIds = getEntityIdsByFilter(filter);
        if (entityIds.size() != 1) {
            throw new AppException("不能一次性查询不同实体的历史数据");
        }
        List<String> propertyIds = getPropertyIdsByFilter(filter);
        if (propertyIds.size() == 0) {
            throw new AppException("查询的属性数量不能为0");
        } else if (propertyIds.size() > 100000) {
            throw new AppException("查询的属性数量不能大于100000");
        }

        // At most three aggregation strategies; a null or empty list means none.
        if (CollectionUtils.isNotEmpty(aggTypeList) && aggTypeList.size() > 3) {
            throw new AppException("查询的聚合策略至多选择3个");
        }

        // Start and end are captured from the basic_time terms in the loop below; their operators
        // are recorded to prove that both bounds were given.
        long startTs = 0;
        long endTs = 0;
        String startTimeSign = "";
        String endTimeSign = "";
        String fillSign = "null";

        List<String> bitPropertyIds = new ArrayList<>();
        //第一次遍历，过滤掉measurement为device_tag_value_string的property
        for (String propertyId : propertyIds) {
            // Each property's measurement is looked up alone; string-measurement and unresolvable
            // properties are left out of bitPropertyIds, and null is returned when none remains.
            List<String> list = new ArrayList<>();
            list.add(propertyId);
            Set<String> measurements = getMeasurements(rs, entityIds, list);
            if (CollectionUtils.isEmpty(measurements)) {
                continue;
            }
            String measurement = new ArrayList<>(measurements).get(0);
            if (!measurement.equals("device_tag_value_string")) {
                bitPropertyIds.add(propertyId);
            }
        }
        if (bitPropertyIds.size() == 0) {
            return null;
        }
        // The custom_property_id term becomes an "in" over the kept plain ids, with entity
        // prefixing done later by searchByConditionStrategy. A basic_time operator containing ">"
        // (so ">" or ">=") sets the start, one containing "<" sets the end, and both must be
        // present.
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp))
                continue;

            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = child.getField().toString();
            String op = child.getOp();
            if ("custom_property_id".equals(field)) {
                child.setOp("in");
                child.setValue(bitPropertyIds);
            }

            if ("basic_time".equals(field) && op.contains(">")) {
                startTs = DateUtil.objToTimeMillis(child.getValue());
                startTimeSign = op;
            }
            if ("basic_time".equals(field) && op.contains("<")) {
                endTs = DateUtil.objToTimeMillis(child.getValue());
                endTimeSign = op;
            }
        }
        if (StringUtils.isBlank(startTimeSign)) {
            throw new AppException("请输入起始时间");
        }
        if (StringUtils.isBlank(endTimeSign)) {
            throw new AppException("请输入结束时间");
        }

        //确定降频策略
        Tuple<Boolean, String> strategy = parseReductionFrequencyStrategy(rs, filter, condition, freqRedType, startTs, endTs);
        // The strategy is chosen while the filter still holds plain ids and basic_time terms,
        // because parseReductionFrequencyStrategy counts on copies of it;
        // searchByConditionStrategy then rewrites this filter in place. The row limit is the
        // bitmap tag limit for the original property count.
        Integer tagLimit = HistoryTagLimitUtils.getHistoryTagBitMapLimit(propertyIds.size());
        Map<String, List<Map<String, Object>>> strategyResMap = searchByConditionStrategy(rs, filter, Arrays.asList("name", "basic_time", "current_value"),
                tagLimit, 0, null, condition, strategy);
        // No data for any property gives null rather than an empty chart.
        if (MapUtils.isEmpty(strategyResMap)) {
            return null;
        }
        //第二次遍历所有 值
        HashSet<String> legends = new HashSet<>();
        // The first pass over the results collects distinct series names and distinct sample times
        // across all properties.
        Set<Long> tsSet = new HashSet<>();
        for (List<Map<String, Object>> valuesList : strategyResMap.values()) {
            for (Map<String, Object> values : valuesList) {
                String name = (String) values.get("name");
                long ts = DateUtil.objToTimeMillis(values.get("basic_time"));
                legends.add(name);
                tsSet.add(ts);
            }
        }
        //排序 升序
        List<Long> tsList = new ArrayList<>(tsSet);
        // Sorting gives the x axis, and xAxisIndexMap maps each time to its column: times {3000,
        // 1000, 2000} give 1000→0, 2000→1 and 3000→2.
        Collections.sort(tsList);
        Map<Long, Integer> xAxisIndexMap = new HashMap<>();
        for (int i = 0; i < tsList.size(); i++) {
            xAxisIndexMap.put(tsList.get(i), i);
        }
        // Each series gets an array as long as the axis, so a series lacking a point at some time
        // keeps null in that slot.
        Map<String, Object[]> serieMap = new HashMap<>();
        for (String legend : legends) {
            serieMap.put(legend, new Object[tsList.size()]);
        }
        for (List<Map<String, Object>> valuesList : strategyResMap.values()) {
            for (Map<String, Object> values : valuesList) {
                String name = (String) values.get("name");
                long ts = DateUtil.objToTimeMillis(values.get("basic_time"));
                Object[] ds = serieMap.get(name);
                int tsIndex = xAxisIndexMap.get(ts);
                Object value = values.get("current_value");
                // A null value leaves the slot empty; a value whose text parses as a number is
                // stored as Double, any other value as received.
                if (!Objects.isNull(value)) {
                    // Parsing goes through the string form, so a value of 5 or "5" both end up as
                    // 5.0.
                    String valueStr = Objects.toString(value);
                    try {
                        value = Double.valueOf(valueStr);
                        ds[tsIndex] = value;
                    } catch (Exception e) {
                        ds[tsIndex] = value;
                    }
                }
            }
        }

        List<Map<String, Object>> series = new ArrayList<>();
        for (Map.Entry<String, Object[]> serie : serieMap.entrySet()) {
            // Forward fill: a null slot takes the last non-null value before it, and leading nulls
            // stay null, so with axis [1000, 2000, 3000] a series [null, 5.0, null] becomes [null,
            // 5.0, 5.0].
            Object preValue = null;
            //空值沿用前一个值
            for (int i = 0; i < serie.getValue().length; i++) {
                Object value = serie.getValue()[i];
                if (Objects.isNull(value)) {
                    serie.getValue()[i] = preValue;
                } else {
                    preValue = value;
                }
            }

            // Each series map carries the chart type and a stack name equal to its own name, so no
            // two series share a stack; aggregate values go under the lower-cased strategy name
            // and are computed on the forward-filled data.
            series.add(new HashMap<String, Object>() {{
                put("name", serie.getKey());
                put("type", type);
                put("stack", serie.getKey());
                put("data", serie.getValue());

                //聚合策略属性
                if (CollectionUtils.isNotEmpty(aggTypeList)) {
                    for (String aggType : aggTypeList) {
                        put(aggType.toLowerCase(), getAggValueByAggType(Arrays.asList(serie.getValue()), AggregationType.of(aggType)));
                    }
                }
            }});
        }

        // Axis labels are the sorted times formatted by DateUtil.formatDateMilliSecond, in the
        // same order as every series array.
        List<String> xAxis = new ArrayList<>();
        for (long ts : tsList) {
            String timeStr = DateUtil.formatDateMilliSecond(ts);
            xAxis.add(timeStr);
        }
        HashMap<String, Object> result = new HashMap<>();
        result.put("legend", legends);
        result.put("xAxis", xAxis);
        result.put("series", series);

        return result;
    }

    @SDK.MethodService(name = "bitMap", description = "图表")
    public Map<String, Object> bitMap(RecordSet rs, Filter filter, String type) {

        // Chart without condition, reduction type or aggregates; the null reduction type is handed
        // to FrequencyReductionType.of.
        return bitMapByCondition(rs, filter, type, null, null, null);
    }


    //获取设备测点最近值
    @SDK.MethodService(description = "获取最近值")
    public List<Map<String, Object>> getRecentData(RecordSet rs, Filter filter, String type) {
        // The type string selects a HistoryReqEnums entry that fixes the look-back start, grouping
        // interval, row limit and placeholder times; an unknown type returns an empty list.
        HistoryReqEnums historyReqEnums = HistoryReqEnums.getByType(type);
        if (historyReqEnums == null) {
            return new ArrayList<>();
        }
        List<String> entityIds = getEntityIdsByFilter(filter);
        if (entityIds.size() != 1) {
            throw new AppException("不能一次性查询不同实体的历史数据");
        }
        List<String> propertyIds = getPropertyIdsByFilter(filter);
        if (CollectionUtils.isEmpty(propertyIds)) {
            throw new AppException("查询的属性数量不能为0");
        }
        // Measurements are resolved from the plain ids before the rewrite; the rewrite here
        // touches only custom_property_id and entity_id, and no basic_time conversion is done.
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
            if (!(filterOp instanceof Filter.FilterOp))
                continue;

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

        //如果需要展示详情
        boolean needSearchDetail = historyReqEnums == HistoryReqEnums.HISTORY_1_MINUTE || historyReqEnums == HistoryReqEnums.HISTORY_10_MINUTE;
        //存储属性 - 最近值
        Map<String, List<List<String>>> recentDataMap = new HashMap<>();

        // The 1-minute and 10-minute history types are the ones that may swap grouped buckets for
        // raw samples in the result loop.
        String storeModel = (String) ThingConstant.Rs.RS_STORE.call("getDefault_store_model");
        RecordSet storeRs = rs.getMeta().get(storeModel);

        // Records properties that had at least one empty grouped value, mapped to their
        // measurement; only these are considered for the raw-detail fetch later.
        Map<String, String> propertyIdMeasurementMap = new HashMap<>();
        // Grouping uses the enum's interval per bucket and the custom_property_id tag, and the
        // filter gains an upper bound at the current time.
        String interval = historyReqEnums.getTimeGroup();
        String groupBy = "custom_property_id";
        Long endTime = System.currentTimeMillis();
        filter.and(Filter.less("time", endTime));

        // Each measurement is queried from the enum's look-back start; a null result for one
        // measurement is skipped.
        for (String measurement : measurements) {
            List<Map<String, Object>> resultByQuery = (List<Map<String, Object>>) storeRs.
                    call("queryGroupByFilter", filter, "", "", measurement, historyReqEnums.getBeforeTime(), groupBy, interval);
            if (resultByQuery == null) {
                continue;
            }

            // Entries lacking tags, a custom_property_id tag or values are skipped.
            for (Map<String, Object> propertyItem : resultByQuery) {
                if (!propertyItem.containsKey("tags") || propertyItem.get("tags") == null) {
                    continue;
                }
                Map<String, String> tags = (Map<String, String>) propertyItem.get("tags");
                if (!tags.containsKey("custom_property_id") || propertyItem.get("values") == null) {
                    continue;
                }
                //获取分组的最近值
                List<List<String>> propertyTimeDataList = new ArrayList<>();
                List<Map<String, Object>> propertyDataByQuery = (List<Map<String, Object>>) propertyItem.get("values");
                // Only the newest buckets up to the enum limit are kept by taking the tail of the
                // list: 70 buckets with a limit of 60 gives fromIndex 10 and keeps buckets 10 to
                // 69.
                if (propertyDataByQuery.size() > historyReqEnums.getLimit()) {
                    int fromIndex = propertyDataByQuery.size() - historyReqEnums.getLimit();
                    propertyDataByQuery = propertyDataByQuery.subList(fromIndex, propertyDataByQuery.size());
                }
                // Each bucket becomes [HH:mm:ss, value] with a third entry "bad" when its qs is
                // bad; a null or blank value, including the text "null" that String.valueOf gives
                // for null, is shown as "-" and marks the property as having gaps.
                for (Map<String, Object> propertyData : propertyDataByQuery) {
                    String time = propertyData.get("time").toString();
                    String value = String.valueOf(propertyData.get("value"));
                    if (StringUtils.isBlank(value) || "null".equals(value)) {
                        value = "-";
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
                // The store splits its composite tag, so the key is the plain property id the
                // result loop below looks it up by.
                recentDataMap.put(tags.get("custom_property_id"), propertyTimeDataList);
            }
        }

        List<Map<String, Object>> result = new ArrayList<>();
        // Output follows the requested property order with one item per property, keyed by the
        // plain id.
        for (String customPropertyId : propertyIds) {
            Map<String, Object> resultItem = new HashMap<>();
            resultItem.put("custom_property_id", customPropertyId);
            if (recentDataMap.containsKey(customPropertyId)) {
                // For types other than the two detail types, grouped values are used as they are.
                if (!needSearchDetail) {
                    resultItem.put("values", recentDataMap.get(customPropertyId));
                } else {
                    //需要展示详情，判断是否在条数限制以内
                    if (propertyIdMeasurementMap.containsKey(customPropertyId)) {
                        // For detail types, a property with gaps is counted over the look-back
                        // period; when the count exceeds the limit the grouped values stay,
                        // otherwise up to the limit of raw samples replaces the buckets.
                        Filter filterCount = Filter.equal("custom_property_id", customPropertyId)
                                .and(Filter.greaterOrEqual("time", historyReqEnums.getBeforeTime()));
                        Long countByPropertyId = (Long) storeRs.call("queryCountByFilter", filterCount,
                                "ts", "", "", propertyIdMeasurementMap.get(customPropertyId));
                        //数量超过限制，查询分组的最近值
                        if (countByPropertyId > historyReqEnums.getLimit()) {
                            resultItem.put("values", recentDataMap.get(customPropertyId));
                        } else {
                            //数量未超过限制，查询原始的最近值
                            List<List<String>> propertyDataList = getRecentDetail(storeRs, propertyIdMeasurementMap.get(customPropertyId), entityIds, customPropertyId, historyReqEnums);
                            resultItem.put("values", propertyDataList);
                        }
                    } else {
                        resultItem.put("values", recentDataMap.get(customPropertyId));
                    }
                }
            } else {
                //未查询到数据的测点
                List<String> timeList = historyReqEnums.getTimeList();
                // Properties with no grouped result get one [time, "-"] row per placeholder time
                // from the enum.
                String value = "-";
                List<List<String>> resultRealData = timeList.stream().map(timeItem -> Arrays.asList(timeItem, value)).collect(Collectors.toList());
                resultItem.put("values", resultRealData);
            }
            result.add(resultItem);
        }
        return result;
    }

    //replace property to custom_property_id
    private void convertPropertyFilter(Filter filterByProperty, String entityId, String propertyId) {
        // Sets the value of each custom_property_id term to a one-element list
        // [entityId_propertyId]; the operator is left as it was, and both callers have already set
        // it to "in".
        for (Object filterOp : filterByProperty) {
            if (!(filterOp instanceof Filter.FilterOp))
                continue;

            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = child.getField().toString();
            Object value = child.getValue();
            if ("custom_property_id".equals(field)) {
                String entityIdPropertyId = entityId + "_" + propertyId;
                List<String> propertyIds = new ArrayList<>();
                propertyIds.add(entityIdPropertyId);
                child.setValue(propertyIds);
            }
        }
    }

    //replace property to custom_property_id
    private void convertPropertyFilter(Filter filterByProperty, String entityId, List<String> propertyIds) {
        // List overload: each custom_property_id term becomes an "in" over entity-prefixed ids, so
        // E1 with [P1, P2] gives [E1_P1, E1_P2]; other terms are untouched.
        for (Object filterOp : filterByProperty) {
            if (!(filterOp instanceof Filter.FilterOp))
                continue;

            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = child.getField().toString();
            Object value = child.getValue();
            if ("custom_property_id".equals(field)) {
                List<String> entityIdPropertyIds = new ArrayList<>();
                for (String propertyId : propertyIds) {
                    String entityIdPropertyId = entityId + "_" + propertyId;
                    entityIdPropertyIds.add(entityIdPropertyId);
                }
                child.setOp("in");
                child.setValue(entityIdPropertyIds);
            }
        }
    }

    //查询历史数据 - 库态
    private List<Map<String, Object>> searchData(RecordSet rs, Filter filter, List<String> entityIds, List<String> propertyIds, String condition, String storeModel, String propertyStr, String measurement, Integer limit, Integer offset) {
        // With a condition, the store returns the windows inside the filter's time range where the
        // condition holds for the entity, and rows are read only inside them; without one it is a
        // plain filtered read. The time range is taken from rewritten "time" terms, so the filter
        // must already be rewritten.
        List<Map<String, Object>> valuesList = null;
        //进行过滤 查看 是否有有效的条件
        if (StringUtils.isNotBlank(condition)) {
            String storeModelName = (String) ThingConstant.Rs.RS_STORE.call("getDefault_store_model");
            Tuple<Long, Long> searchConditionTime = getSearchConditionTime(filter);
            List<Map> timeList = (List<Map>) rs.getMeta().get(storeModelName).
                    call("searchTimeList", entityIds, condition, searchConditionTime.getItem1(), searchConditionTime.getItem2());
            valuesList = (List<Map<String, Object>>) rs.getMeta().get(storeModel).
                    call("queryByFilterTimeList", filter, "", "", measurement, propertyStr, limit, offset, timeList);
        } else {
            valuesList = (List<Map<String, Object>>) rs.getMeta().get(storeModel).
                    call("queryByFilter", filter, "", "", measurement, propertyStr, limit, offset);
        }
        // No rows returns null, which callers treat as no data; the entity lookup below runs only
        // when rows exist and raises an error if the entity is not found.
        if (CollectionUtils.isEmpty(valuesList)) {
            return null;
        }
        List<Map<String, Object>> entityList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").
                call("search_origin", Filter.equal("id", entityIds.get(0)), Collections.singletonList("name"),
                        1, 0, "");
        if (CollectionUtils.isEmpty(entityList)) {
            throw new AppException("找不到指定实体");
        }
        String entityName = MapUtils.getString(entityList.get(0), "name");
        // Names are resolved for the plain ids and merged into each row in place.
        List<Map<String, Object>> propertyList = getPropertyList(rs, entityIds.get(0), propertyIds);
        dealHistoryDataList(valuesList, entityName, propertyList);
        return valuesList;
    }


    /**
     * Normalises store rows in place; local times use the JVM default zone, so the same sample
     * renders with the host's zone offset.
     */
    private void dealHistoryDataList(List<Map<String, Object>> valuesList, String entityName, List<Map<String, Object>> propertyList) {
        ZoneId zoneId = ZoneId.systemDefault();
        for (Map<String, Object> values : valuesList) {
            values.put("entity_name", entityName);
            // The store key is split at its first underscore: "E1_P1" gives entity E1 and property
            // P1, and "E1_P1_x" gives property P1_x.
            String cPid = MapUtils.getString(values, "custom_property_id");
            String entityId = cPid.substring(0, cPid.indexOf("_"));
            values.put("entity_id", entityId);
            String customPropertyId = cPid.substring(cPid.indexOf("_") + 1);
            // Only when the property is known is custom_property_id replaced by the plain id and
            // the name attached; otherwise the row keeps the composite key and has no name.
            Optional<Map<String, Object>> property = propertyList.stream().filter(p -> MapUtils.getString(p, "custom_property_id").equals(customPropertyId)).findFirst();
            property.ifPresent(stringObjectMap -> {
                values.put("custom_property_id", customPropertyId);
                values.put("name", stringObjectMap.get("name"));
            });
            // The store's time becomes basic_time: an ISO instant (text containing "T") is
            // converted to local wall time with the T replaced by a space, while any other string
            // goes straight to the formatter.
            String timeStr = MapUtils.getString(values, "time");
            values.remove("time");
            if (timeStr.contains("T")) {
                Instant instant = Instant.from(DateTimeFormatter.ISO_INSTANT.parse(timeStr));
                String basic_time = instant.atZone(zoneId).toLocalDateTime().toString().replace("T", " ");
                values.put("basic_time", DateUtil.formatTimeStrMilliSecond(basic_time));
            } else {
                values.put("basic_time", DateUtil.formatTimeStrMilliSecond(timeStr));
            }

            // ts and cloud_ts are epoch milliseconds turned into local time strings under new
            // keys; a null or 0 value yields null, which is still passed to the formatter.
            if (values.containsKey("ts")) {
                long ts = MapUtils.getLongValue(values, "ts", 0);
                values.remove("ts");
                String generation_time = 0 == ts ? null : Instant.ofEpochMilli(ts).atZone(zoneId).toLocalDateTime().toString().replace("T", " ");
                values.put("generation_time", DateUtil.formatTimeStrMilliSecond(generation_time));
            }
            if (values.containsKey("cloud_ts")) {
                long cloud_ts = MapUtils.getLongValue(values, "cloud_ts", 0);
                values.remove("cloud_ts");
                String cloud_time = 0 == cloud_ts ? null : Instant.ofEpochMilli(cloud_ts).atZone(zoneId).toLocalDateTime().toString().replace("T", " ");
                values.put("cloud_time", DateUtil.formatTimeStrMilliSecond(cloud_time));
            }
        }
    }

    //查询历史数据 - 库态，按降频策略
    private List<Map<String, Object>> searchData1(RecordSet rs, Filter filter, List<String> entityIds, List<String> propertyIds, String condition, Tuple<Boolean, String> strategy, String storeModel, String propertyStr, String measurement, Integer limit, Integer offset) {
        // Same flow as searchData, but a strategy whose first item is true switches to the
        // frequency variants of the store calls with the interval in its second item, and rows
        // with a null qs are removed from those results. The strategy must be non-null, and the
        // windows are fetched from storeModel itself.
        List<Map<String, Object>> valuesList = null;
        //进行过滤 查看 是否有有效的条件
        if (StringUtils.isNotBlank(condition)) {
            Tuple<Long, Long> searchConditionTime = getSearchConditionTime(filter);
            List<Map> timeList = (List<Map>) rs.getMeta().get(storeModel).call("searchTimeList",
                    entityIds, condition, searchConditionTime.getItem1(), searchConditionTime.getItem2());
            if (strategy.getItem1()) {
                valuesList = (List<Map<String, Object>>) rs.getMeta().get(storeModel).
                        call("queryByFilterTimeListAndFrequency", filter, "", "", measurement, propertyStr, limit, offset, timeList, strategy.getItem2());
                removeEmptyValue(valuesList);
            } else {
                valuesList = (List<Map<String, Object>>) rs.getMeta().get(storeModel).
                        call("queryByFilterTimeList", filter, "", "", measurement, propertyStr, limit, offset, timeList);
            }
        } else {
            if (strategy.getItem1()) {
                valuesList = (List<Map<String, Object>>) rs.getMeta().get(storeModel).
                        call("queryByFilterAndFrequency", filter, "", "", measurement, propertyStr, limit, offset, strategy.getItem2());
                removeEmptyValue(valuesList);
            } else {
                valuesList = (List<Map<String, Object>>) rs.getMeta().get(storeModel).
                        call("queryByFilter", filter, "", "", measurement, propertyStr, limit, offset);
            }
        }
        if (CollectionUtils.isEmpty(valuesList)) {
            return null;
        }
        List<Map<String, Object>> entityList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").
                call("search_origin", Filter.equal("id", entityIds.get(0)), Collections.singletonList("name"),
                        1, 0, "");
        if (CollectionUtils.isEmpty(entityList)) {
            throw new AppException("找不到指定实体");
        }
        String entityName = MapUtils.getString(entityList.get(0), "name");
        List<Map<String, Object>> propertyList = getPropertyList(rs, entityIds.get(0), propertyIds);
        dealHistoryDataList(valuesList, entityName, propertyList);
        return valuesList;
    }

    /**
     * Batch form without reduction: it passes a null strategy, which the callee treats as plain.
     */
    private Map<String, List<Map<String, Object>>> searchDataBatchProperty(RecordSet rs, Filter filter, List<String> entityIds,
                                                                           List<String> propertyIds, String condition, String storeModel, String propertyStr,
                                                                           String measurement, String entityName, Integer limit, Integer offset) {

        return searchDataBatchPropertyAndFrequency(rs, filter, entityIds, propertyIds, condition, null, storeModel, propertyStr, measurement, entityName, limit, offset);
    }

    /**
     * Returns the store's map of row lists, each list normalised in place; a null or empty map
     * returns null. The entity name is supplied by the caller, so no entity lookup happens per
     * batch.
     */
    private Map<String, List<Map<String, Object>>> searchDataBatchPropertyAndFrequency(RecordSet rs, Filter filter, List<String> entityIds,
                                                                                      List<String> propertyIds, String condition, Tuple<Boolean, String> strategy, String storeModel, String propertyStr,
                                                                                      String measurement, String entityName, Integer limit, Integer offset) {
        Map<String, List<Map<String, Object>>> propertyIdValueMap = null;

        // A null strategy or one whose first item is false selects the plain batch call; otherwise
        // the second item is passed as the interval.
        if (strategy == null || !strategy.getItem1()) {
            propertyIdValueMap = (Map<String, List<Map<String, Object>>>) rs.getMeta().get(storeModel).
                    call("queryBatchLimitByFilter", filter, "", "", measurement, propertyStr, limit, offset);
        } else {
            propertyIdValueMap = (Map<String, List<Map<String, Object>>>) rs.getMeta().get(storeModel).
                    call("queryBatchLimitByFilterAndFrequency", filter, "", "", measurement, propertyStr, limit, offset, strategy.getItem2());
        }
        if (propertyIdValueMap == null || propertyIdValueMap.isEmpty()) {
            return null;
        }
        List<Map<String, Object>> propertyList = getPropertyList(rs, entityIds.get(0), propertyIds);
        for (Map.Entry<String, List<Map<String, Object>>> entry : propertyIdValueMap.entrySet()) {
            List<Map<String, Object>> valuesList = entry.getValue();
            dealHistoryDataList(valuesList, entityName, propertyList);
        }
        return propertyIdValueMap;
    }

    /**
     * Builds {custom_property_id, name} pairs from the entity model's property metadata, in
     * request order.
     */
    private List<Map<String, Object>> getPropertyList(RecordSet rs, String entityId, List<String> propertyIds) {
        List<Map<String, Object>> result = new ArrayList<>();
        String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
        List<String> notExistPropertyIds = new ArrayList<>();
        for (String propertyId : propertyIds) {
            PropertyMeta propertyMeta = PropertyUtil.getPropertyById(rs, modelId, propertyId);
            if (propertyMeta != null) {
                String name = propertyMeta.getAttrAsStr("name");
                result.add(new HashMap<String, Object>() {{
                    put("custom_property_id", propertyId);
                    put("name", name);
                }});
            } else {
                notExistPropertyIds.add(propertyId);
            }
        }
        // When any id is missing from metadata, the iiot_thing_property model is searched for the
        // requested ids of this entity, up to 100000 rows, and its rows are appended after the
        // metadata ones.
        if (CollectionUtils.isNotEmpty(notExistPropertyIds)) {
            List<Map<String, Object>> propertyList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property").
                    search(Filter.in("custom_property_id", propertyIds).and(Filter.equal("entity_id", entityId)),
                            Arrays.asList("custom_property_id", "name"), 100000, 0, "");
            if (CollectionUtils.isNotEmpty(propertyList)) {
                result.addAll(propertyList);
            }
        }
        return result;
    }

    /**
     * Checks the static cache first; a miss queries the entity model, caches the found name, and
     * returns "" without caching when the entity does not exist.
     */
    private String getEntityNameById(RecordSet rs, String entityId) {
        if (entityIdName.get(entityId) != null) {
            return entityIdName.get(entityId);
        }
        List<Map<String, Object>> entityList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").
                call("search_origin", Filter.equal("id", entityId), Collections.singletonList("name"),
                        1, 0, "");
        if (CollectionUtils.isEmpty(entityList)) {
            return "";
        } else {
            String entityName = MapUtils.getString(entityList.get(0), "name");
            entityIdName.put(entityId, entityName);
            return entityName;
        }
    }

    /**
     * Drops rows whose qs key is present with a null value; rows without a qs key are kept, and
     * null or empty input is left alone.
     */
    private void removeEmptyValue(List<Map<String, Object>> valuesList) {
        if (CollectionUtils.isEmpty(valuesList)) {
            return;
        }
        valuesList.removeIf(values -> values.containsKey("qs") && values.get("qs") == null);
    }

    //简单条件 进行判断
    private Boolean hasEasyCondition(Object condition) {
        // Accepts a string or any object, which is serialised to JSON first, and parses it into a
        // Filter; zero terms means no condition, and two or more count as a condition without
        // further checks.
        if (condition == null || StringUtils.isBlank(condition.toString())) {
            return false;
        } else {
            String conditionStr = null;
            if (condition instanceof String) {
                conditionStr = condition.toString();
            } else {
                conditionStr = JSONObject.toJSONString(condition);
            }
            Filter filter = Filter.parse(conditionStr);
            if (filter.size() == 0) {
                return false;
            } else if (filter.size() != 1) {
                return true;
            } else {
                //只有一个条件的处理
                for (Object filterOp : filter) {
                    // A single term is valid only if its value, read as ConditionCustom, names a
                    // property and has a complete left side (symbol and value) or a complete right
                    // side; property p with left_symbol ">" and lvalue "5" passes, while the same
                    // with a blank lvalue and no right side fails.
                    Filter.FilterOp filterOpTemp = (Filter.FilterOp) filterOp;
                    Object value = filterOpTemp.getValue();
                    ConditionCustom conditionCustom = JSONObject.parseObject(JSONObject.toJSONString(value), ConditionCustom.class);
                    //左边为空 且 右边为空 说明是空条件
                    //左边测点为空时，则为空条件
                    if (StringUtils.isBlank(conditionCustom.property_id)) {
                        return false;
                    }
                    //左边符号-属性 均不为空、 或者右边符号-属性 均不为空
                    if (!(StringUtils.isBlank(conditionCustom.left_symbol) || StringUtils.isBlank(conditionCustom.lvalue)) ||
                            !(StringUtils.isBlank(conditionCustom.right_symbol) || StringUtils.isBlank(conditionCustom.rvalue))) {
                        continue;
                    } else {
                        return false;
                    }
                }
                return true;
            }
        }
    }

    //最多查询四张表
    private Set<String> getMeasurements(RecordSet rs, List<String> entityIds, List<String> propertyIds) {
        // Maps each property's data_type to its measurement: Integer and Long to the int table,
        // Double to double, Boolean to boolean, and any other type to string. Properties without
        // metadata are skipped, and the entity model id is fetched once per entity.
        Set<String> measurements = new HashSet<>();
        for (String entityId : entityIds) {
            // Only four measurements exist, so both loops stop as soon as all four are found.
            if (measurements.size() == 4) {
                break;
            }
            String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
            for (String propertyId : propertyIds) {
                if (measurements.size() == 4) {
                    break;
                }
                PropertyMeta propertyMeta = PropertyUtil.getPropertyById(rs, modelId, propertyId);
                if (propertyMeta == null) {
                    continue;
                }
                String data_type = propertyMeta.getAttrAsStr("data_type");
                switch (data_type) {
                    case "Integer":
                    case "Long":
                        measurements.add("device_tag_value_int");
                        break;
                    case "Double":
                        measurements.add("device_tag_value_double");
                        break;
                    case "Boolean":
                        measurements.add("device_tag_value_boolean");
                        break;
                    default:
                        measurements.add("device_tag_value_string");
                }
            }
        }
        return measurements;
    }

    //获取测点分别在四张表
    private Map<String, List<String>> getMeasurementPropertyIds(RecordSet rs, String entityId, List<String> propertyIds) {
        // Same data_type mapping as getMeasurements, but for one entity and keeping which property
        // ids fall in each measurement, in request order; properties without metadata are left
        // out.
        Map<String, List<String>> result = new HashMap<>();
        String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
        for (String propertyId : propertyIds) {
            PropertyMeta propertyMeta = PropertyUtil.getPropertyById(rs, modelId, propertyId);
            if (propertyMeta == null) {
                continue;
            }
            String data_type = propertyMeta.getAttrAsStr("data_type");
            String measurement = null;
            switch (data_type) {
                case "Integer":
                case "Long":
                    measurement = "device_tag_value_int";
                    break;
                case "Double":
                    measurement = "device_tag_value_double";
                    break;
                case "Boolean":
                    measurement = "device_tag_value_boolean";
                    break;
                default:
                    measurement = "device_tag_value_string";
            }
            List<String> propertyIdsByMeasurement = result.get(measurement);
            if (propertyIdsByMeasurement == null) {
                propertyIdsByMeasurement = new ArrayList<>();
            }
            propertyIdsByMeasurement.add(propertyId);
            result.put(measurement, propertyIdsByMeasurement);
        }
        return result;
    }

    //获取过滤条件中的属性id
    private List<String> getPropertyIdsByFilter(Filter filter) {
        // Collects ids from custom_property_id terms: "in" contributes its list, "=" and "like"
        // one value with every % removed, so "%P1%" gives P1, and other operators are ignored.
        // Duplicates are dropped keeping first-seen order, and reads must precede the rewrite,
        // since afterwards the term holds entity-prefixed keys.
        if (filter == null) {
            return new ArrayList<>();
        }
        List<String> result = new ArrayList<>();
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp))
                continue;
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = child.getField().toString();
            Object value = child.getValue();
            if ("custom_property_id".equals(field)) {
                if ("in".equals(child.getOp())) {
                    result.addAll((List<String>) value);
                } else if ("like".equals(child.getOp()) || "=".equals(child.getOp())) {
                    result.add(value.toString().replace("%", ""));
                }
            }
        }
        return result.stream().distinct().collect(Collectors.toList());
    }

    //获取过滤条件中的实体id
    private List<String> getEntityIdsByFilter(Filter filter) {
        // Same rules for entity_id terms; a null filter gives an empty list, which callers treat
        // as a wrong entity count.
        if (filter == null) {
            return new ArrayList<>();
        }
        List<String> result = new ArrayList<>();
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp))
                continue;
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = child.getField().toString();
            Object value = child.getValue();
            if ("entity_id".equals(field)) {
                if ("in".equals(child.getOp())) {
                    result.addAll((List<String>) value);
                } else if ("like".equals(child.getOp()) || "=".equals(child.getOp())) {
                    result.add(value.toString().replace("%", ""));
                }
            }
        }
        return result.stream().distinct().collect(Collectors.toList());
    }

    //录入条件过滤时间
    private Tuple<Long, Long> getSearchConditionTime(Filter filter) {
        // Reads bounds from rewritten "time" terms, so it gives nulls unless basic_time was
        // already converted. ">" and ">=" both set the start as is, "<" sets the end, and "<="
        // adds 1 to make it exclusive, so time <= 5000 gives end 5001; a missing bound stays null.
        Long startTime = null;
        Long endTime = null;
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp))
                continue;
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

    //查询最近详情
    //time -> current_value,qs
    private List<List<String>> getRecentDetail(RecordSet storeRs, String measurement, List<String> entityIds, String customPropertyId, HistoryReqEnums historyReqEnums) {
        // Fetches up to the enum limit of raw current_value and qs samples since the look-back
        // start for the entity-prefixed keys and formats each as [HH:mm:ss, value], plus "bad"
        // when qs is bad; no rows gives an empty list.
        List<List<String>> result = new ArrayList<>();
        List<String> customPropertyIds = entityIds.stream().map(p -> p + "_" + customPropertyId).collect(Collectors.toList());
        String propertyStr = "current_value,qs";
        Filter filter = Filter.in("custom_property_id", customPropertyIds)
                .and(Filter.greaterOrEqual("time", historyReqEnums.getBeforeTime()));
        List<Map<String, Object>> valuesList = (List<Map<String, Object>>) storeRs.
                call("queryByFilter", filter, "", "", measurement, propertyStr, historyReqEnums.getLimit(), 0);
        if (valuesList == null || valuesList.size() == 0) {
            return new ArrayList<>();
        }
        // The rows are shown in the reverse of the order the store returned them.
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

    //获取聚合策略表格表单
    private Map<String, Object> getAggStrategyLoadView(RecordSet rs, List<String> aggTypeList) {
        // Loads the stored grid view seed for this model, adds one column per strategy with its
        // display name, and answers with that grid plus field definitions; a missing seed gives
        // null.
        String gridViewKey = "history_tag_agg_strategy_grid";
        RecordSet uiView = rs.getMeta().get("ui_view_seed");
        Filter filter = Filter.equal("model", "iiot_thing_entity_history_tagvalue");
        filter.and(Filter.equal("type", "grid"));
        filter.and(Filter.equal("key", gridViewKey));
        List<Map<String, Object>> viewList = (List<Map<String, Object>>) uiView.search(filter, Arrays.asList("name", "model", "key", "type", "body"), null, null, null);
        if (viewList == null || viewList.size() == 0) {
            return null;
        }
        Map<String, Object> viewItem = viewList.get(0);
        String bodyStr = viewItem.get("body").toString();
        Map<String, Object> body = JSONObject.parseObject(bodyStr, Map.class);
        List<Map<String, Object>> fieldColumnList = (List<Map<String, Object>>) body.get("columns");
        for (String aggStrategy : aggTypeList) {
            Map<String, Object> aggStrategyCol = new HashMap<>();
            aggStrategyCol.put("name", aggStrategy);
            aggStrategyCol.put("displayName", AggStrategyEnums.getDisplayName(aggStrategy));
            fieldColumnList.add(aggStrategyCol);
        }
        body.put("columns", fieldColumnList);

        List<String> fieldList = new ArrayList<>();
        ModelMeta metaModel = rs.getModel();
        // Field list for loadFields: each model property, except log access columns when the model
        // is not auto-logged.
        for (PropertyMeta property : metaModel.getProperties()) {
            if (metaModel.isAutoLog() || !PropertyMeta.LOG_ACCESS_COLUMNS.contains(property.getName())) {
                fieldList.add(property.getName());
            }
        }

        Map<String, Object> loadFieldsData = (Map<String, Object>) uiView.call("loadFields", "iiot_thing_entity_history_tagvalue", fieldList);
        Map<String, Object> fields = (Map<String, Object>) loadFieldsData.get("fields");

        // Each strategy's field definition is a shallow copy of the custom_property_id field with
        // its name and display name replaced.
        for (String aggStrategy : aggTypeList) {
            Map<String, Object> aggStrategyField = new HashMap<>((Map<String, Object>) fields.get("custom_property_id"));
            aggStrategyField.put("name", aggStrategy);
            aggStrategyField.put("displayName", AggStrategyEnums.getDisplayName(aggStrategy));
            fields.put(aggStrategy, aggStrategyField);
        }

        Map<String, Object> result = new HashMap<>();
        result.put("fields", fields);

        Map<String, Object> grid = new HashMap<>();
        grid.put("view_id", viewItem.get("key"));
        grid.put("body", body);

        Map<String, Object> views = new HashMap<>();
        // The grid is keyed by the stored view type, with the seed's key as view_id.
        views.put(viewItem.get("type").toString(), grid);
        result.put("views", views);

        return result;
    }


    //解析降频策略
    private Tuple<Boolean, String> parseReductionFrequencyStrategy(RecordSet rs, Filter filter, String condition, String freqRedType, Long startTs, Long endTs) {
        // Returns (enabled, interval): standard mode decides from data volume, the four fixed
        // modes return true with freqRedType itself as the interval, and any other value returns
        // (false, null).
        FrequencyReductionType freqRedTypeEnum = FrequencyReductionType.of(freqRedType);
        if (freqRedTypeEnum.equals(FrequencyReductionType.STANDARD)) {
            //标准
            List<String> entityIds = getEntityIdsByFilter(filter);
            if (entityIds.size() != 1) {
                throw new AppException("不能一次性查询不同实体的历史数据");
            }
            List<String> propertyIds = getPropertyIdsByFilter(filter);
            if (propertyIds.size() == 0) {
                throw new AppException("查询的属性数量不能为0");
            } else if (propertyIds.size() > 100000) {
                throw new AppException("查询的属性数量不能大于100000");
            }
            // Standard mode checks each non-string measurement separately; with no non-string
            // property there is nothing to reduce.
            Map<String, List<String>> bitMapMeasurements = getBitMapMeasurements(rs, entityIds.get(0), new ArrayList<>(propertyIds));
            if (bitMapMeasurements == null || bitMapMeasurements.isEmpty()) {
                return new Tuple<>(false, null);
            }
            Set<String> measurements = getMeasurements(rs, entityIds, new ArrayList<>(propertyIds));
            measurements.remove("device_tag_value_string");
            if (CollectionUtils.isEmpty(measurements)) {
                return new Tuple<>(false, null);
            }
            for (String measurement : bitMapMeasurements.keySet()) {
                List<String> propertyIdsByMeasurement = bitMapMeasurements.get(measurement);
                // Each measurement's count runs on a copy whose custom_property_id lists only that
                // measurement's plain ids, and countByCondition then rewrites that copy.
                Filter copyFilter = filter.copy();
                for (Object filterOp : copyFilter) {
                    if (!(filterOp instanceof Filter.FilterOp))
                        continue;

                    Filter.FilterOp child = (Filter.FilterOp) filterOp;
                    String field = child.getField().toString();
                    String op = child.getOp();
                    if ("custom_property_id".equals(field)) {
                        child.setValue(propertyIdsByMeasurement);
                    }

                }
                // A measurement with no rows in range is skipped.
                long totCount = countByCondition(rs, copyFilter, condition);
                if (totCount <= 0) {
                    //不存在对应时间的数据
                    continue;
                }
                // Reduction turns on as soon as one measurement averages more than 20000 rows per
                // property: 50000 rows over 2 properties is 25000 and enables it, 30000 over 2 is
                // 15000 and does not. The interval is DateUtil.getIntervalSecond of the range,
                // raised to at least 1, with an "s" suffix, so 30 becomes "30s".
                long countPerProperty = totCount / propertyIdsByMeasurement.size();
                //若任何一个超过二万，开启降频
                if (countPerProperty > 20000) {
                    Long intervalSecond = DateUtil.getIntervalSecond(startTs, endTs);
                    if (intervalSecond <= 0) {
                        intervalSecond = 1L;
                    }
                    return new Tuple<>(true, intervalSecond + "s");
                }
            }
            return new Tuple<>(false, null);
        } else if (freqRedTypeEnum.equals(FrequencyReductionType.ONE_MINUTES) || freqRedTypeEnum.equals(FrequencyReductionType.FIVE_MINUTES) ||
                freqRedTypeEnum.equals(FrequencyReductionType.TEN_MINUTES) || freqRedTypeEnum.equals(FrequencyReductionType.ONE_HOURS)) {
            // The fixed modes pass the caller's freqRedType string to the store unchanged as the
            // interval.
            return new Tuple<>(true, freqRedType);
        } else {
            return new Tuple<>(false, null);
        }

    }

    /**
     * Groups plain property ids by measurement for one entity, covering only the Integer, Long,
     * Double and Boolean data types; string-typed and unresolvable properties are skipped.
     */
    private Map<String, List<String>> getBitMapMeasurements(RecordSet rs, String entityId, List<String> propertyIds) {
        Map<String, List<String>> measurementsPropertyIds = new HashMap<>();
        String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
        for (String propertyId : propertyIds) {
            if (measurementsPropertyIds.size() == 4) {
                break;
            }
            PropertyMeta propertyMeta = PropertyUtil.getPropertyById(rs, modelId, propertyId);
            if (propertyMeta == null) {
                continue;
            }
            String data_type = propertyMeta.getAttrAsStr("data_type");
            String measurementByDataType = "";
            switch (data_type) {
                case "Integer":
                case "Long":
                    measurementByDataType = "device_tag_value_int";
                    break;
                case "Double":
                    measurementByDataType = "device_tag_value_double";
                    break;
                case "Boolean":
                    measurementByDataType = "device_tag_value_boolean";
                    break;
                default:
            }
            if (StringUtils.isBlank(measurementByDataType)) {
                continue;
            }
            List<String> propertyIdsByMeasurement = measurementsPropertyIds.get(measurementByDataType);
            if (propertyIdsByMeasurement == null) {
                propertyIdsByMeasurement = new ArrayList<>();
            }
            propertyIdsByMeasurement.add(propertyId);
            measurementsPropertyIds.put(measurementByDataType, propertyIdsByMeasurement);
        }
        return measurementsPropertyIds;
    }

    //根据聚合策略类型，选择对应的值范围
    private Object getAggValueByAggType(List<Object> values, AggregationType aggStrategyType) {
        // Aggregates one series; an empty list or one holding only nulls returns null. The type of
        // the first non-null value picks Double or Long arithmetic, and each non-null value is
        // parsed from its string form.
        if (CollectionUtils.isEmpty(values)) {
            return null;
        }
        Object notNullFristItem = values.stream().filter(Objects::nonNull).findFirst().orElse(null);
        if (Objects.isNull(notNullFristItem)) {
            return null;
        }
        switch (aggStrategyType) {
            case MAX:
                if (notNullFristItem instanceof Double) {
                    return values.stream().filter(bean -> bean != null).mapToDouble(value -> Double.parseDouble(value.toString())).max().getAsDouble();
                } else if (notNullFristItem instanceof Long) {
                    return values.stream().filter(bean -> bean != null).mapToLong(value -> Long.parseLong(value.toString())).max().getAsLong();
                }
            case MIN:
                if (notNullFristItem instanceof Double) {
                    return values.stream().filter(bean -> bean != null).mapToDouble(value -> Double.parseDouble(value.toString())).min().getAsDouble();
                } else if (notNullFristItem instanceof Long) {
                    return values.stream().filter(bean -> bean != null).mapToLong(value -> Long.parseLong(value.toString())).min().getAsLong();
                }
            case SUM:
                if (notNullFristItem instanceof Double) {
                    return values.stream().filter(bean -> bean != null).mapToDouble(value -> Double.parseDouble(value.toString())).sum();
                } else if (notNullFristItem instanceof Long) {
                    return values.stream().filter(bean -> bean != null).mapToLong(value -> Long.parseLong(value.toString())).sum();
                }
            // AVG returns the mean as a double for either numeric type, so [1.0, 2.0, 4.0] gives
            // 7/3.
            case AVG:
                if (notNullFristItem instanceof Double) {
                    OptionalDouble avg = values.stream().filter(bean -> bean != null).mapToDouble(value -> Double.parseDouble(value.toString())).average();
                    return avg.isPresent() ? avg.getAsDouble() : null;
                } else if (notNullFristItem instanceof Long) {
                    OptionalDouble avg = values.stream().filter(bean -> bean != null).mapToLong(value -> Long.parseLong(value.toString())).average();
                    return avg.isPresent() ? avg.getAsDouble() : null;
                }
                break;
            // COUNT breaks out of the switch to the final statement, which counts the non-null
            // values.
            case COUNT:
                break;
            case DISTINCT_COUNT:
                // Distinct count uses equals on the non-null values, so 2.0 and "2.0" count as
                // two.
                return values.stream().filter(bean -> bean != null).distinct().count();
            // SPREAD is max minus min, so [2.0, 7.5, 4.0] gives 5.5.
            case SPREAD:
                if (notNullFristItem instanceof Double) {
                    OptionalDouble max = values.stream().filter(bean -> bean != null).mapToDouble(value -> Double.parseDouble(value.toString())).max();
                    OptionalDouble min = values.stream().filter(bean -> bean != null).mapToDouble(value -> Double.parseDouble(value.toString())).min();
                    return min.isPresent() ? max.getAsDouble() - min.getAsDouble() : null;
                } else if (notNullFristItem instanceof Long) {
                    OptionalLong max = values.stream().filter(bean -> bean != null).mapToLong(value -> Long.parseLong(value.toString())).max();
                    OptionalLong min = values.stream().filter(bean -> bean != null).mapToLong(value -> Long.parseLong(value.toString())).min();
                    return min.isPresent() ? max.getAsLong() - min.getAsLong() : null;
                }
            // MIDDLE is the median of the sorted non-null values: an odd size takes the middle
            // item and an even size averages the two central ones, so [4.0, 1.0, 3.0, 2.0] gives
            // 2.5; for Long values the division is integer, so [1, 2] gives 1.
            case MIDDLE:
                if (notNullFristItem instanceof Double) {
                    List<Double> sortedValues = values.stream().filter(bean -> bean != null).map(value -> Double.parseDouble(value.toString())).sorted().collect(Collectors.toList());
                    if (sortedValues.size() % 2 == 1) {
                        return sortedValues.get(sortedValues.size() / 2);
                    } else {
                        return (sortedValues.get(sortedValues.size() / 2 - 1) + sortedValues.get(sortedValues.size() / 2)) / 2.0;
                    }
                } else if (notNullFristItem instanceof Long) {
                    List<Long> sortedValues = values.stream().filter(bean -> bean != null).map(value -> Long.parseLong(value.toString())).sorted().collect(Collectors.toList());
                    if (sortedValues.size() % 2 == 1) {
                        return sortedValues.get(sortedValues.size() / 2);
                    } else {
                        return (sortedValues.get(sortedValues.size() / 2 - 1) + sortedValues.get(sortedValues.size() / 2)) / 2;
                    }
                }
            // FIRST and LAST are the first and last non-null values in series order, of any type.
            case FIRST:
                return values.stream().filter(bean -> bean != null).findFirst().orElse(null);
            case LAST:
                List<Object> notNullList = values.stream().filter(bean -> bean != null).collect(Collectors.toList());
                if (notNullList.size() == 0) {
                    return null;
                }
                return notNullList.get(notNullList.size() - 1);
            default:
                return null;
        }
        //计数：非空值的个数
        return values.stream().filter(bean -> bean != null).count();
    }

    /**
     * Reads the caller's basic_time terms before any rewrite and returns a half-open range: ">"
     * adds 1 to the start and "<=" adds 1 to the end, so > 1000 and <= 2000 give [1001, 2001) in
     * milliseconds, while ">=" and "<" are used as is; missing bounds stay null.
     */
    private Tuple<Long, Long> getBasicTimeByFilter(Filter filter) {
        Long startTime = null;
        Long endTime = null;
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp))
                continue;
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = child.getField().toString();
            Object value = child.getValue();
            if ("basic_time".equals(field)) {
                if (">=".equals(child.getOp())) {
                    startTime = DateUtil.toTimeMillis(value.toString());
                } else if (">".equals(child.getOp())) {
                    startTime = DateUtil.toTimeMillis(value.toString()) + 1;
                } else if ("<".equals(child.getOp())) {
                    endTime = DateUtil.toTimeMillis(value.toString());
                } else if ("<=".equals(child.getOp())) {
                    endTime = DateUtil.toTimeMillis(value.toString()) + 1;
                }
            }
        }
        return new Tuple<>(startTime, endTime);
    }


    /**
     * Builds a filter through Filter.copyTo and sets each custom_property_id term in it to an
     * equality on the given property.
     */
    private Filter convertFilterProperty(Filter filter, String property) {
        Filter filterProperty = Filter.copyTo(filter);
        for (Object filterOp : filterProperty) {
            if (!(filterOp instanceof Filter.FilterOp))
                continue;
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = child.getField().toString();
            Object value = child.getValue();
            if ("custom_property_id".equals(field)) {
                child.setOp("=");
                child.setValue(property);
            }
        }
        return filterProperty;
    }
}
