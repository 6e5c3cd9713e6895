/*
 * Serves a computed view of per-property storage statistics for time-series tag values, built on
 * request rather than read from its own table. search turns a filter carrying a time range and a
 * list of combined entity/property IDs into rows of record count, count share, disk usage and
 * names. count validates the same filter and returns how many property IDs were requested. Both
 * methods read the default store model from the time_series_store record set and handle only
 * iiot_tdengine, raising AppException for any other store. search queries names and two store SQL
 * statements, adds zero rows for IDs the store did not return, then enriches, sorts and pages the
 * rows in memory.
 */
package com.lanrilor.iiot.apps.monitor.model;

import com.lanrilor.iiot.apps.monitor.common.Constants;
import com.lanrilor.iiot.apps.monitor.utils.CommonUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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

@Model(name = "iiot_tag_value_store_monitor", type = Model.ModelType.Data, displayName = "业务工况数据存储监控模型")
public class TagValueStoreMonitor extends BaseModel<TagValueStoreMonitor> {
    private static final Logger LOGGER = LoggerFactory.getLogger(TagValueStoreMonitor.class);

    @Property(displayName = "物实体名称")
    private String entity_name;

    @Property(displayName = "属性名称")
    private String property_name;

    /**
     * Record count for one property in the time range, taken from the store row, or 0 when the
     * store returned none.
     */
    @Property(displayName = "工况总条数")
    private long cnt;

    /**
     * Percentage of this property's count within its entity's total count, rounded to two decimals
     * in search.
     */
    @Property(displayName = "工况总条数占比")
    private float cnt_rate;

    /**
     * Disk usage from the store row, rounded to three decimals in search.
     */
    @Property(displayName = "资源空间（M）")
    private float disk_usage;

    @Property(displayName = "基准时间", dataType = DataType.DATE_TIME, dateFormat = "yyyy-MM-dd HH:mm:ss")
    private String base_time;

    @Property(displayName = "物实体ID")
    private String entity_id;

    @Property(displayName = "实体属性ID")
    private String entity_custom_property_id;

    @Property(displayName = "实体属性名称")
    private String entity_custom_property_name;

    @Property(displayName = "属性名称")
    private String name;

    @Property(displayName = "属性ID")
    private String custom_property_id;

    @Property(displayName = "属性数据类型")
    private String data_type;

    /**
     * Validates the filter, then builds the rows itself; no rows are read through the normal model
     * storage.
     */
    @Override
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // 添加并校验基础时间、自定义属性ID
        if (Objects.isNull(filter)) {
            filter = new Filter();
        }
        // Both ends of the time range are required; if either is missing the result is empty and
        // no store query runs.
        Tuple<LocalDateTime, LocalDateTime> timeRange = CommonUtils.getTimeRangeByFilter(filter);
        if (Objects.isNull(timeRange.getItem1())) {
            return new ArrayList<>();
        }
        if (Objects.isNull(timeRange.getItem2())) {
            return new ArrayList<>();
        }
        // Each ID is expected to have the form entityId_propertyId and is split at the first
        // underscore, e.g. "E1_temp_max" gives entity "E1" and property "temp_max".
        List<String> customPropertyIds = CommonUtils.getCustomPropertyIdsByFilter(filter);
        if (CollectionUtils.isEmpty(customPropertyIds)) {
            return new ArrayList<>();
        }
        // At most 50 IDs per request: 50 passes, 51 throws.
        if (customPropertyIds.size() > 50) {
            throw new AppException("单次请求的属性数量限制是：" + 50);
        }
        // 设置默认属性
        if (CollectionUtils.isEmpty(properties)) {
            // "*" stands for every computed column, so all the enrichment steps below run.
            properties = Collections.singletonList("*");
        }
        // 存储监控
        String storeModel = (String) rs.getMeta()
                .get("time_series_store")
                .call("getDefault_store_model");
        // Only the iiot_tdengine store is handled; any other store model falls to the exception at
        // the end.
        if (storeModel.equals("iiot_tdengine")) {
            // 实体&属性名称
            Set<String> entityIds = new HashSet<>();
            Set<String> cPropertyIds = new HashSet<>();
            // Distinct entity and property IDs are gathered so each name lookup is a single IN
            // query.
            for (String customPropertyId : customPropertyIds) {
                // 实体ID
                String entityId = customPropertyId.substring(0, customPropertyId.indexOf("_"));
                entityIds.add(entityId);
                // 属性ID
                String cPropertyId = customPropertyId.substring(customPropertyId.indexOf("_") + 1);
                cPropertyIds.add(cPropertyId);
            }
            // 实体名称
            RecordSet entityRs = rs.getMeta().get(Constants.IIOT_THING_ENTITY);
            // Name lookups fetch at most 10000 records; an entity or property not found gets a
            // null name in its row.
            List<Map<String, Object>> entityList = entityRs.search(
                    Filter.in("id", entityIds),
                    Arrays.asList("id", "name"),
                    10000, 0, "");
            Map<String, String> eNameMap = new HashMap<>();
            if (CollectionUtils.isNotEmpty(entityList)) {
                for (Map<String, Object> entity : entityList) {
                    eNameMap.put(
                            MapUtils.getString(entity, "id"),
                            MapUtils.getString(entity, "name")
                    );
                }
            }
            // 属性名称
            RecordSet propertyRs = rs.getMeta().get(Constants.IIOT_THING_PROPERTY);
            List<Map<String, Object>> propertyList = propertyRs.search(
                    Filter.in("custom_property_id", cPropertyIds),
                    Arrays.asList("name", "custom_property_id"),
                    10000, 0, "");
            Map<String, String> pNameMap = new HashMap<>();
            if (CollectionUtils.isNotEmpty(propertyList)) {
                for (Map<String, Object> property : propertyList) {
                    pNameMap.put(
                            MapUtils.getString(property, "custom_property_id"),
                            MapUtils.getString(property, "name")
                    );
                }
            }
            // 存储实体
            RecordSet storeRs = rs.getMeta().get(storeModel);
            // 执行SQL
            String selectSQL = CommonUtils.makeSelectSQL(timeRange, customPropertyIds, properties, null, null, order);
            // The SQL is built from the time range, IDs, requested columns and order; each
            // returned row is expected to carry custom_property_id.
            List<Map<String, Object>> rowList = (List<Map<String, Object>>) storeRs.call("query", selectSQL);
            // 补全缺失的属性
            List<String> rowCustomPropertyIds = rowList.stream().map(row -> MapUtils.getString(row, "custom_property_id")).collect(Collectors.toList());
            // Every requested ID gets a row even without data, e.g. a request for E1_a and E1_b
            // where only E1_a is stored adds {E1_b, cnt 0, disk_usage 0.0}.
            for (String customPropertyId : customPropertyIds) {
                if (!rowCustomPropertyIds.contains(customPropertyId)) {
                    rowList.add(new HashMap<String, Object>() {{
                        put("custom_property_id", customPropertyId);
                        put("cnt", 0L);
                        put("disk_usage", 0.0);
                    }});
                }
            }
            // 计算实体工况总条数
            String likeSQL = CommonUtils.makeLikeSQL(timeRange, entityIds);
            // This second query is built from the time range and entity IDs only; its rows give
            // the per-entity totals used as the denominator of cnt_rate.
            List<Map<String, Object>> recordList = (List<Map<String, Object>>) storeRs.call("query", likeSQL);
            List<String> countCustomPropertyIds = recordList.stream().map(row -> MapUtils.getString(row, "custom_property_id")).collect(Collectors.toList());
            // Zero rows are added here too, so every requested ID's entity appears in the totals,
            // even with total 0.
            for (String customPropertyId : customPropertyIds) {
                if (!countCustomPropertyIds.contains(customPropertyId)) {
                    recordList.add(new HashMap<String, Object>() {{
                        put("custom_property_id", customPropertyId);
                        put("cnt", 0L);
                    }});
                }
            }
            // Sums counts per entity, e.g. E1_a with 30 and E1_b with 70 give E1 a total of 100.
            Map<String, Long> eCountMap = new HashMap<>();
            for (Map<String, Object> record : recordList) {
                String cPropertyId = MapUtils.getString(record, "custom_property_id");
                String entityId = cPropertyId.substring(0, cPropertyId.indexOf("_"));
                Long cnt = MapUtils.getLong(record, "cnt");
                eCountMap.put(entityId, eCountMap.getOrDefault(entityId, 0L) + cnt);
            }
            // 补全名称&占比&单位M
            for (Map<String, Object> row : rowList) {
                String customPropertyId = MapUtils.getString(row, "custom_property_id");
                // 实体ID
                String entityId = customPropertyId.substring(0, customPropertyId.indexOf("_"));
                // 实体名称
                if (properties.contains("entity_name") || properties.contains("*")) {
                    row.put("entity_name", MapUtils.getString(eNameMap, entityId));
                }
                // 属性ID
                String cPropertyId = customPropertyId.substring(customPropertyId.indexOf("_") + 1);
                // 属性名称
                if (properties.contains("property_name") || properties.contains("*")) {
                    row.put("property_name", MapUtils.getString(pNameMap, cPropertyId));
                }
                // 工况总条数占比
                if (properties.contains("cnt_rate") || properties.contains("*")) {
                    long cnt = MapUtils.getLongValue(row, "cnt");
                    long totCnt = MapUtils.getLongValue(eCountMap, entityId);
                    // Example: cnt 1 out of a total of 3 gives 33.333… which rounds half-up to
                    // 33.33; cnt 30 out of 100 gives 30.0.
                    if (totCnt > 0) {
                        BigDecimal rate = new BigDecimal(100 * cnt / (double) totCnt);
                        row.put("cnt_rate", rate.setScale(2, RoundingMode.HALF_UP).doubleValue());
                    } else {
                        // A zero total would mean dividing by zero, so the rate is set to 0.0
                        // instead.
                        row.put("cnt_rate", 0.0);
                    }
                    // The entity total is returned with the rate so the share can be checked
                    // against it.
                    row.put("tot_cnt", totCnt);
                }
                // 资源空间M
                if (properties.contains("disk_usage") || properties.contains("*")) {
                    BigDecimal diskUsage = BigDecimal.valueOf(MapUtils.getDoubleValue(row, "disk_usage"));
                    // Rounds half-up to three decimals, e.g. 1.23456 becomes 1.235.
                    row.put("disk_usage", diskUsage.setScale(3, RoundingMode.HALF_UP).doubleValue());
                } else {
                    // The store row may carry disk_usage even when it was not requested, so it is
                    // dropped here.
                    row.remove("disk_usage");
                }
                // 工况总条数
                if (!properties.contains("cnt") && !properties.contains("*")) {
                    row.remove("cnt");
                }
            }
            // With no order given, rows are sorted by count, largest first.
            if (StringUtils.isBlank(order)) {
                order = "cnt DESC";
            }
            // 手动排序
            List<Tuple<String, String>> tupleList = new ArrayList<>();
            // The order string is parsed by hand: quotes are removed, clauses split on commas,
            // each clause split on whitespace into field and direction, e.g. "cnt
            // desc,entity_name" gives (cnt, DESC) and (entity_name, ASC).
            String[] columnTokens = order.replace("\"", "").split(",");
            for (String columnToken : columnTokens) {
                String[] orderTokens = columnToken.split("\\s+");
                if (orderTokens.length == 2 && StringUtils.isNotBlank(orderTokens[0])) {
                    // A direction not found in Constants.ORDER_METHODS falls back to ascending.
                    if (Constants.ORDER_METHODS.contains(orderTokens[1].toUpperCase())) {
                        tupleList.add(new Tuple<>(orderTokens[0], orderTokens[1].toUpperCase()));
                    } else {
                        tupleList.add(new Tuple<>(orderTokens[0], "ASC"));
                    }
                } else if (orderTokens.length == 1 && StringUtils.isNotBlank(orderTokens[0])) {
                    tupleList.add(new Tuple<>(orderTokens[0], "ASC"));
                }
            }
            if (CollectionUtils.isNotEmpty(tupleList)) {
                rowList.sort((map1, map2) -> {
                    for (Tuple<String, String> tuple : tupleList) {
                        String field = tuple.getItem1();
                        String sort = tuple.getItem2();
                        Comparable value1 = (Comparable<Object>) map1.get(field);
                        Comparable value2 = (Comparable<Object>) map2.get(field);
                        // A null value sorts before a non-null one, so nulls come first in
                        // ascending order and last in descending order; non-null values use their
                        // own compareTo.
                        int comparison = value1 == null ? (value2 == null ? 0 : -1) : (value2 == null ? 1 : value1.compareTo(value2));
                        if (comparison != 0) {
                            return "DESC".equalsIgnoreCase(sort) ? -comparison : comparison; // 根据指定的排序顺序调整结果
                        }
                    }
                    // List.sort is stable, so rows equal on every sort field keep the order they
                    // had before sorting.
                    return 0; // 如果所有排序字段都相等，则保持原顺序
                });
            }
            // 手动分页
            if (offset >= 0 && limit > 0) {
                return rowList.stream().skip(offset).limit(limit).collect(Collectors.toList());
            } else {
                return rowList;
            }
        } else {
            throw new AppException(String.format("数据存储类型【%s】暂不支持存储监控", storeModel));
        }
    }

    /**
     * Applies the same time range and ID checks as search but runs no store query and has no 50-ID
     * limit.
     */
    @Override
    public long count(RecordSet rs, Filter filter) {
        // 添加并校验基础时间、自定义属性ID
        if (Objects.isNull(filter)) {
            filter = new Filter();
        }
        Tuple<LocalDateTime, LocalDateTime> timeRange = CommonUtils.getTimeRangeByFilter(filter);
        if (Objects.isNull(timeRange.getItem1())) {
            return 0L;
        }
        if (Objects.isNull(timeRange.getItem2())) {
            return 0L;
        }
        List<String> customPropertyIds = CommonUtils.getCustomPropertyIdsByFilter(filter);
        if (CollectionUtils.isEmpty(customPropertyIds)) {
            return 0L;
        }
        // 存储监控
        String storeModel = (String) rs.getMeta()
                .get("time_series_store")
                .call("getDefault_store_model");
        if (storeModel.equals("iiot_tdengine")) {
            // Returns the number of requested IDs without reading the store, since search adds a
            // zero row for each ID the store does not return.
            return customPropertyIds.size();
        } else {
            throw new AppException(String.format("数据存储类型【%s】暂不支持存储监控", storeModel));
        }
    }
}
