/*
 * Reports, per entity property, how many time-series records fall in a filter's time window, that
 * count's share of its entity's total, and a disk-usage figure. search takes the time range and
 * "entityId_propertyId" keys from the filter and expands "entityId_*" into every property of type
 * "0" of that entity. It then looks up entity and property names and data types, and groups the
 * keys into measurements by data type. Next it asks the default time-series store, TDengine or
 * InfluxDB, for per-key counts and sizes, and sorts and pages the rows in memory. count repeats
 * the key expansion and returns the number of keys without querying the store.
 */
package com.lanrilor.iiot.apps.monitor.model;

import com.lanrilor.iiot.apps.monitor.common.Constants;
import com.lanrilor.iiot.apps.monitor.common.EnumStoreModel;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declares the monitor's columns as model properties; search returns plain maps keyed by several
 * of these names, plus tot_cnt, which has no property here.
 */
@Model(name = "iiot_tag_value_store_monitor", type = Model.ModelType.Data, displayName = "业务工况数据存储监控模型")
public class TagValueStoreMonitor extends BaseModel<TagValueStoreMonitor> {

    private static final Logger LOGGER = LoggerFactory.getLogger(TagValueStoreMonitor.class);

    /**
     * Filled by search from the entity lookup, only when requested or when "*" is requested.
     */
    @Property(displayName = "物实体名称")
    private String entity_name;

    @Property(displayName = "属性名称")
    private String property_name;

    /**
     * Number of records for one property in the time window; placeholder rows with no data carry
     * 0.
     */
    @Property(displayName = "工况总条数")
    private long cnt;

    /**
     * Percentage of the entity's total record count, rounded to two decimals.
     */
    @Property(displayName = "工况总条数占比")
    private float cnt_rate;

    /**
     * The store's raw size scaled down by 0.1 (TDengine) or by 0.1/1000 (InfluxDB), rounded to
     * three decimals.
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
     * Returns an empty list unless the filter yields both ends of a time range and at least one
     * key. Null or empty properties means "*", which keeps every column. The key list from the
     * filter is changed in place: "_*" keys are removed and the expanded keys are appended.
     */
    public List<Map<String, Object>> search(RecordSet rs,
                                            Filter filter,
                                            List<String> properties,
                                            Integer limit,
                                            Integer offset,
                                            String order) {
        if (Objects.isNull(filter)) {
            filter = new Filter();
        }
        Tuple<LocalDateTime, LocalDateTime> timeRange = CommonUtils.getTimeRangeByFilter(filter);
        if (Objects.isNull(timeRange.getItem1())) {
            return new ArrayList<>();
        }
        if (Objects.isNull(timeRange.getItem2())) {
            return new ArrayList<>();
        }
        List<String> eIdJoinCpIds = CommonUtils.getCustomPropertyIdsByFilter(filter);
        if (CollectionUtils.isEmpty(eIdJoinCpIds)) {
            return new ArrayList<>();
        }
        if (CollectionUtils.isEmpty(properties)) {
            properties = Collections.singletonList("*");
        }

        // get the entity IDs that need to include all CP IDs
        List<String> eIdsWithAllProperty = new ArrayList<>();
        // An "e1_*" key is swapped for e1 here and removed, so that only concrete
        // "entity_property" keys stay in the list.
        Iterator<String> iter = eIdJoinCpIds.iterator();
        while (iter.hasNext()) {
            String eIdJoinCpId = iter.next();
            if (eIdJoinCpId.endsWith("_*")) {
                eIdsWithAllProperty.add(eIdJoinCpId.substring(0, eIdJoinCpId.indexOf("_")));
                iter.remove();
            }
        }

        // get all property IDs for the entities that request all properties
        if (CollectionUtils.isNotEmpty(eIdsWithAllProperty)) {
            RecordSet propertyRs = rs.getMeta().get("iiot_thing_property");
            for (String eIdWithAllProperty : eIdsWithAllProperty) {
                // Only properties with property_type "0" are added, at most 100000 per entity.
                List<Map<String, Object>> propertyList = (List<Map<String, Object>>) propertyRs.call("searchByEntityId",
                        Filter.AND(Filter.equal("entity_id", eIdWithAllProperty), Filter.equal("property_type", "0")),
                        Collections.singletonList("custom_property_id"), 100000, 0, "");
                for (Map<String, Object> property : propertyList) {
                    eIdJoinCpIds.add(eIdWithAllProperty + "_" + MapUtils.getString(property, "custom_property_id"));
                }
            }
        }

        Map<String, Set<String>> entityId2CustomPropertyIdMap = new HashMap<>();
        Map<String, String> eIdJoinCpId2EntityIdMap = new HashMap<>();
        Map<String, String> eIdJoinCpId2CustomPropertyIdMap = new HashMap<>();

        // Each key splits at its first underscore, so "e1_cp_2" gives entity "e1" and property
        // "cp_2".
        for (String eIdJoinCpId : eIdJoinCpIds) {
            String entityId = eIdJoinCpId.substring(0, eIdJoinCpId.indexOf("_"));
            eIdJoinCpId2EntityIdMap.put(eIdJoinCpId, entityId);
            String propertyId = eIdJoinCpId.substring(eIdJoinCpId.indexOf("_") + 1);
            eIdJoinCpId2CustomPropertyIdMap.put(eIdJoinCpId, propertyId);
            entityId2CustomPropertyIdMap.computeIfAbsent(entityId, k -> new HashSet<>()).add(propertyId);
        }

        // get all entity ID and entity names
        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
        // Entities the lookup does not return keep a null entity_name in the rows.
        List<Map<String, Object>> entityList = entityRs.search(Filter.in("id", eIdJoinCpId2EntityIdMap.values()),
                Arrays.asList("id", "name"), 10000, 0, "");
        Map<String, String> eId2eNameMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(entityList)) {
            for (Map<String, Object> entity : entityList) {
                eId2eNameMap.put(MapUtils.getString(entity, "id"), MapUtils.getString(entity, "name"));
            }
        }

        // get all property IDs and property names
        RecordSet propertyRs = rs.getMeta().get("iiot_thing_property");
        List<Map<String, Object>> propertyList = new ArrayList<>();
        // One property lookup per entity, limited to the property IDs asked for that entity.
        for (Map.Entry<String, Set<String>> entity2PropertyEntry : entityId2CustomPropertyIdMap.entrySet()) {
            String entityId = entity2PropertyEntry.getKey();
            Set<String> propertyIds = entity2PropertyEntry.getValue();
            Filter searchFilter = Filter.equal("entity_id", entityId);
            searchFilter.and(Filter.in("custom_property_id", propertyIds));
            searchFilter.and(Filter.equal("property_type", "0"));
            List<Map<String, Object>> tempPropertyList = (List<Map<String, Object>>) propertyRs.call("searchByEntityId",
                    searchFilter, Arrays.asList("name", "custom_property_id", "data_type"),
                    100000, 0, "");
            if (CollectionUtils.isNotEmpty(tempPropertyList)) {
                propertyList.addAll(tempPropertyList);
            }
        }
        // Keyed by property ID alone, so if two entities share a property ID, the name read last
        // wins.
        Map<String, String> cpId2cpNameMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(propertyList)) {
            for (Map<String, Object> property : propertyList) {
                cpId2cpNameMap.put(MapUtils.getString(property, "custom_property_id"), MapUtils.getString(property, "name"));
            }
        }
        Map<String, String> cpId2cpDataTypeMap = new HashMap<>();
        // A key whose property ID matches no looked-up property gets no data type, so it is placed
        // in no measurement. It still appears in the result as a zero row.
        for (String customPropertyId : eIdJoinCpIds) {
            String propertyId = customPropertyId.substring(customPropertyId.indexOf("_") + 1);
            for (Map<String, Object> property : propertyList) {
                if (propertyId.equals(MapUtils.getString(property, "custom_property_id"))) {
                    cpId2cpDataTypeMap.put(customPropertyId, MapUtils.getString(property, "data_type"));
                }
            }
        }

        // get measurements and their belonging property IDs
        Map<String, Set<String>> measurement2cpIdSetMap = getMeasurements(cpId2cpDataTypeMap);

        // generate different SQL by different time series database
        RecordSet timeSeriesStoreRs = rs.getMeta().get("time_series_store");
        // The store model is read on every call, so the branch follows the current default store.
        String storeModel = (String) timeSeriesStoreRs.call("getDefault_store_model");
        EnumStoreModel enumStoreModel = EnumStoreModel.of(storeModel);
        if (EnumStoreModel.TDENGINE.equals(enumStoreModel)) {
            List<Map<String, Object>> rowList = getResultFromTdEngine(rs, eIdJoinCpIds, eIdJoinCpId2EntityIdMap, eId2eNameMap, cpId2cpNameMap,
                    timeRange, measurement2cpIdSetMap, properties, limit, offset, order);
            // The store methods return every row; paging is done only here, after placeholder rows
            // are added.
            return page(rowList, limit, offset, order);
        } else if (EnumStoreModel.INFLUXDB.equals(enumStoreModel)) {
            List<Map<String, Object>> rowList = getResultFromInfluxDB(rs, eIdJoinCpIds, eIdJoinCpId2EntityIdMap, eId2eNameMap, cpId2cpNameMap,
                    timeRange, measurement2cpIdSetMap, properties, limit, offset, order);
            return page(rowList, limit, offset, order);
        } else {
            throw new AppException(String.format("数据存储类型【%s】暂不支持存储监控", storeModel));
        }
    }

    /**
     * Applies the same empty checks and "_*" expansion as search, then returns the number of keys.
     * No time-series query is made; the store model only decides between answering and throwing.
     */
    public long count(RecordSet rs,
                      Filter filter) {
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
        List<String> eIdJoinCpIds = CommonUtils.getCustomPropertyIdsByFilter(filter);
        if (CollectionUtils.isEmpty(eIdJoinCpIds)) {
            return 0L;
        }

        // get the entity IDs that need to include all CP IDs
        List<String> eIdsWithAllProperty = new ArrayList<>();
        Iterator<String> iter = eIdJoinCpIds.iterator();
        while (iter.hasNext()) {
            String eIdJoinCpId = iter.next();
            if (eIdJoinCpId.endsWith("_*")) {
                eIdsWithAllProperty.add(eIdJoinCpId.substring(0, eIdJoinCpId.indexOf("_")));
                iter.remove();
            }
        }

        // get all property IDs for the entities that request all properties
        if (CollectionUtils.isNotEmpty(eIdsWithAllProperty)) {
            RecordSet propertyRs = rs.getMeta().get("iiot_thing_property");
            for (String eIdWithAllProperty : eIdsWithAllProperty) {
                List<Map<String, Object>> propertyList = (List<Map<String, Object>>) propertyRs.call("searchByEntityId",
                        Filter.AND(Filter.equal("entity_id", eIdWithAllProperty), Filter.equal("property_type", "0")),
                        Collections.singletonList("custom_property_id"), 100000, 0, "");
                for (Map<String, Object> property : propertyList) {
                    eIdJoinCpIds.add(eIdWithAllProperty + "_" + MapUtils.getString(property, "custom_property_id"));
                }
            }
        }

        // get db store model
        RecordSet timeSeriesStoreRs = rs.getMeta().get("time_series_store");
        String storeModel = (String) timeSeriesStoreRs.call("getDefault_store_model");
        EnumStoreModel enumStoreModel = EnumStoreModel.of(storeModel);

        if (EnumStoreModel.TDENGINE.equals(enumStoreModel)) {
            return eIdJoinCpIds.size();
        } else if (EnumStoreModel.INFLUXDB.equals(enumStoreModel)) {
            return eIdJoinCpIds.size();
        } else {
            throw new AppException(String.format("数据存储类型【%s】暂不支持存储监控", storeModel));
        }
    }

    /**
     * Queries every property row at once through one SQL over the measurement groups, then one
     * entity-level SQL for the totals. It adds a zero row for each key the store did not return,
     * so every requested key shows up. Columns that are not requested are dropped at the end.
     */
    private List<Map<String, Object>> getResultFromTdEngine(RecordSet rs,
                                                            List<String> eIdJoinCpIds,
                                                            Map<String, String> eIdJoinCpId2EntityIdMap,
                                                            Map<String, String> eId2eNameMap,
                                                            Map<String, String> cpId2cpNameMap,
                                                            Tuple<LocalDateTime, LocalDateTime> timeRange,
                                                            Map<String, Set<String>> measurement2cpIdSetMap,
                                                            List<String> properties,
                                                            Integer limit, Integer offset, String order) {
        RecordSet storeRs = rs.getMeta().get(EnumStoreModel.TDENGINE.getV());
        // Every property's row is read here; page() sorts and pages them once the rows without
        // data are added.
        String selectSQL = CommonUtils.makeTDengineSelectSQL(timeRange, measurement2cpIdSetMap, properties, null, null, order);
        List<Map<String, Object>> rowList = (List<Map<String, Object>>) storeRs.call("query", selectSQL);
        // The store rows carry the full "entity_property" key in custom_property_id, which is why
        // they are matched against the keys and split at "_" below.
        List<String> rowCustomPropertyIds = rowList.stream().map(row -> MapUtils.getString(row, "custom_property_id")).collect(Collectors.toList());
        for (String eIdJoinCpId : eIdJoinCpIds) {
            if (!rowCustomPropertyIds.contains(eIdJoinCpId)) {
                // Placeholder rows set cnt to 0L and disk_usage to 0.0 so that the later
                // formatting and sorting read numbers rather than nulls.
                rowList.add(new HashMap<String, Object>() {
                    {
                        put("custom_property_id", eIdJoinCpId);
                        put("cnt", 0L);
                        put("disk_usage", 0.0);
                    }
                });
            }
        }

        // This query is filtered only by entity IDs, so each entity's total sums every record row
        // it returns for that entity.
        String likeSQL = CommonUtils.makeTDengineLikeSQL(timeRange, new HashSet<>(eIdJoinCpId2EntityIdMap.values()));
        List<Map<String, Object>> recordList = (List<Map<String, Object>>) storeRs.call("query", likeSQL);
        List<String> countCustomPropertyIds = recordList.stream().map(row -> MapUtils.getString(row, "custom_property_id")).collect(Collectors.toList());
        for (String eIdJoinCpId : eIdJoinCpIds) {
            if (!countCustomPropertyIds.contains(eIdJoinCpId)) {
                // Missing keys add 0 to the total, which keeps every requested entity in
                // eCountMap.
                recordList.add(new HashMap<String, Object>() {
                    {
                        put("custom_property_id", eIdJoinCpId);
                        put("cnt", 0L);
                    }
                });
            }
        }
        // calculate the total count for each entity ID
        Map<String, Long> eCountMap = new HashMap<>();
        // Sums cnt per entity; for example, records e1_a=30 and e1_b=10 give e1 a total of 40.
        for (Map<String, Object> record : recordList) {
            String cPropertyId = MapUtils.getString(record, "custom_property_id");
            String entityId = cPropertyId.substring(0, cPropertyId.indexOf("_"));
            Long cnt = MapUtils.getLong(record, "cnt");
            eCountMap.put(entityId, eCountMap.getOrDefault(entityId, 0L) + cnt);
        }

        // set entity name and property name
        for (Map<String, Object> row : rowList) {
            String customPropertyId = MapUtils.getString(row, "custom_property_id");
            String eId = customPropertyId.substring(0, customPropertyId.indexOf("_"));
            if (properties.contains("entity_name") || properties.contains("*")) {
                row.put("entity_name", MapUtils.getString(eId2eNameMap, eId));
            }
            String cpId = customPropertyId.substring(customPropertyId.indexOf("_") + 1);
            if (properties.contains("property_name") || properties.contains("*")) {
                row.put("property_name", MapUtils.getString(cpId2cpNameMap, cpId));
            }

            // add cnt rate
            if (properties.contains("cnt_rate") || properties.contains("*")) {
                // cnt is read here before it may be removed further down, so the rate is still
                // computed when only cnt_rate is requested.
                long cnt = MapUtils.getLongValue(row, "cnt");
                long totCnt = MapUtils.getLongValue(eCountMap, eId);
                // For example, cnt 30 of total 40 gives 75.0, and 1 of 3 gives 33.333… rounded
                // HALF_UP to 33.33. A total of 0 gives a rate of 0.0 and avoids dividing by zero.
                if (totCnt > 0L) {
                    BigDecimal rate = new BigDecimal((double) (100L * cnt) / totCnt);
                    row.put("cnt_rate", rate.setScale(2, RoundingMode.HALF_UP).doubleValue());
                } else {
                    row.put("cnt_rate", 0.0d);
                }
                row.put("tot_cnt", totCnt);
            }

            // handle disk usage and count
            if (properties.contains("disk_usage") || properties.contains("*")) {
                // 0.1f is a float, so the product is slightly off; for example, 25 becomes
                // 2.5000000372… and setScale(3) brings it to 2.5.
                BigDecimal diskUsage = BigDecimal.valueOf(MapUtils.getDoubleValue(row, "disk_usage") * 0.1f);
                row.put("disk_usage", diskUsage.setScale(3, RoundingMode.HALF_UP).doubleValue());
            } else {
                row.remove("disk_usage");
            }
            // Only cnt and disk_usage are removed when not requested; the other store columns stay
            // in the row.
            if (!properties.contains("cnt") && !properties.contains("*")) {
                row.remove("cnt");
            }
        }
        return rowList;
    }

    /**
     * Runs one select and one entity-level query per measurement and then shapes the rows like the
     * TDengine path. The disk-usage figure is also divided by 1000 here.
     */
    private List<Map<String, Object>> getResultFromInfluxDB(RecordSet rs,
                                                            List<String> eIdJoinCpIds,
                                                            Map<String, String> eIdJoinCpId2EntityIdMap,
                                                            Map<String, String> eId2eNameMap,
                                                            Map<String, String> cpId2cpNameMap,
                                                            Tuple<LocalDateTime, LocalDateTime> timeRange,
                                                            Map<String, Set<String>> measurement2cpIdSetMap,
                                                            List<String> properties,
                                                            Integer limit, Integer offset, String order) {
        RecordSet storeRs = rs.getMeta().get(EnumStoreModel.INFLUXDB.getV());
        List<Map<String, Object>> rowList = new ArrayList<>();
        // An empty measurement map means no query runs and every key becomes a zero row.
        for (String measurement : measurement2cpIdSetMap.keySet()) {
            String selectSQL = CommonUtils.makeInfluxDBSelectSQL(timeRange, measurement, measurement2cpIdSetMap.get(measurement));
            List<Map<String, Object>> rows = (List<Map<String, Object>>) storeRs.call("query", selectSQL);
            rowList.addAll(rows);
        }
        for (Map<String, Object> row : rowList) {
            row.remove("time");
            // cnt is rounded to a Long so that it compares with the 0L placeholders. Sorting a
            // Double against a Long in page would throw ClassCastException.
            row.put("cnt", Math.round(MapUtils.getDoubleValue(row, "cnt")));
        }

        List<String> rowCustomPropertyIds = rowList.stream().map(row -> MapUtils.getString(row, "custom_property_id")).collect(Collectors.toList());
        for (String eIdJoinCpId : eIdJoinCpIds) {
            if (!rowCustomPropertyIds.contains(eIdJoinCpId)) {
                rowList.add(new HashMap<String, Object>() {
                    {
                        put("custom_property_id", eIdJoinCpId);
                        put("cnt", 0L);
                        put("disk_usage", 0.0);
                    }
                });
            }
        }

        List<Map<String, Object>> recordList = new ArrayList<>();
        for (String measurement : measurement2cpIdSetMap.keySet()) {
            // The count query for each measurement is limited to the entities whose keys fall in
            // that measurement.
            Set<String> entityIdSet = new HashSet<>();
            Set<String> cpIdSet = measurement2cpIdSetMap.get(measurement);
            for (String cpId : cpIdSet) {
                entityIdSet.add(cpId.substring(0, cpId.indexOf("_")));
            }
            String likeSQL = CommonUtils.makeInfluxDBLikeSQL(timeRange, measurement, entityIdSet);
            List<Map<String, Object>> rows = (List<Map<String, Object>>) storeRs.call("query", likeSQL);
            recordList.addAll(rows);
        }
        for (Map<String, Object> record : recordList) {
            record.remove("time");
            // Rounded to Long for the same reason as above, and so that getLong sums whole counts.
            record.put("cnt", Math.round(MapUtils.getDoubleValue(record, "cnt")));
        }
        List<String> countCustomPropertyIds = recordList.stream().map(row -> MapUtils.getString(row, "custom_property_id")).collect(Collectors.toList());
        for (String eIdJoinCpId : eIdJoinCpIds) {
            if (!countCustomPropertyIds.contains(eIdJoinCpId)) {
                recordList.add(new HashMap<String, Object>() {
                    {
                        put("custom_property_id", eIdJoinCpId);
                        put("cnt", 0L);
                    }
                });
            }
        }

        // calculate the total count for each entity ID
        Map<String, Long> eCountMap = new HashMap<>();
        for (Map<String, Object> record : recordList) {
            String cPropertyId = MapUtils.getString(record, "custom_property_id");
            String entityId = cPropertyId.substring(0, cPropertyId.indexOf("_"));
            Long cnt = MapUtils.getLong(record, "cnt");
            eCountMap.put(entityId, eCountMap.getOrDefault(entityId, 0L) + cnt);
        }

        // set entity name and property name
        for (Map<String, Object> row : rowList) {
            String customPropertyId = MapUtils.getString(row, "custom_property_id");
            String eId = customPropertyId.substring(0, customPropertyId.indexOf("_"));
            if (properties.contains("entity_name") || properties.contains("*")) {
                row.put("entity_name", MapUtils.getString(eId2eNameMap, eId));
            }
            String cpId = customPropertyId.substring(customPropertyId.indexOf("_") + 1);
            if (properties.contains("property_name") || properties.contains("*")) {
                row.put("property_name", MapUtils.getString(cpId2cpNameMap, cpId));
            }

            // add cnt rate
            if (properties.contains("cnt_rate") || properties.contains("*")) {
                long cnt = MapUtils.getLongValue(row, "cnt");
                long totCnt = MapUtils.getLongValue(eCountMap, eId);
                if (totCnt > 0L) {
                    BigDecimal rate = new BigDecimal((double) (100L * cnt) / totCnt);
                    row.put("cnt_rate", rate.setScale(2, RoundingMode.HALF_UP).doubleValue());
                } else {
                    row.put("cnt_rate", 0.0d);
                }
                row.put("tot_cnt", totCnt);
            }

            // handle disk usage and count
            if (properties.contains("disk_usage") || properties.contains("*")) {
                // For example, a raw value of 25000 becomes 2500.0000372… after the 0.1f factor,
                // then 2.5000000372… after dividing by 1000, and 2.5 after rounding.
                BigDecimal diskUsage = BigDecimal.valueOf(MapUtils.getDoubleValue(row, "disk_usage") * 0.1f / 1000);
                row.put("disk_usage", diskUsage.setScale(3, RoundingMode.HALF_UP).doubleValue());
            } else {
                row.remove("disk_usage");
            }
            if (!properties.contains("cnt") && !properties.contains("*")) {
                row.remove("cnt");
            }
        }
        return rowList;
    }

    /**
     * Sorts rowList in place by a comma-separated order string, then applies offset and limit. A
     * blank order means "cnt DESC".
     */
    private List<Map<String, Object>> page(List<Map<String, Object>> rowList,
                                           Integer limit, Integer offset, String order) {
        if (StringUtils.isBlank(order)) {
            order = "cnt DESC";
        }

        List<Tuple<String, String>> tupleList = new ArrayList<>();
        // Double quotes are removed first, so "\"cnt\" DESC" sorts by cnt.
        String[] columnTokens = order.replace("\"", "").split(",");
        for (String columnToken : columnTokens) {
            String[] orderTokens = columnToken.split("\\s+");
            // A token is used only if whitespace splits it into one or two pieces and the first
            // piece is not blank. For example, " name ASC" after a comma splits into "", "name",
            // "ASC" and is skipped. An unknown direction falls back to ASC.
            if (orderTokens.length == 2 && StringUtils.isNotBlank(orderTokens[0])) {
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
            // Keys are compared in order, and the first unequal key decides. ObjectUtils.compare
            // puts null before any value, and DESC flips the sign. A field that is missing from
            // both rows compares as equal.
            rowList.sort((map1, map2) -> {
                for (Tuple<String, String> tuple : tupleList) {
                    String field = tuple.getItem1();
                    String sort = tuple.getItem2();

                    Comparable value1 = (Comparable) map1.get(field);
                    Comparable value2 = (Comparable) map2.get(field);
                    int comparison = ObjectUtils.compare(value1, value2);
                    if (comparison != 0) {
                        return "DESC".equalsIgnoreCase(sort) ? -comparison : comparison;
                    }
                }
                return 0;
            });
        }
        // For example, offset 20 with limit 10 returns rows 21 to 30. A limit of 0 or below, or a
        // negative offset, returns the whole sorted list.
        if (offset >= 0 && limit > 0) {
            return rowList.stream().skip(offset).limit(limit).collect(Collectors.toList());
        } else {
            return rowList;
        }
    }

    /**
     * Groups keys by data type into four measurement names. Integer and Long go to the int table,
     * Double and Boolean to their own tables, and any other type to the string table, so each key
     * lands in exactly one set.
     */
    private Map<String, Set<String>> getMeasurements(Map<String, String> customPropertyId2DataTypeMap) {
        Map<String, Set<String>> measurements = new HashMap<>();
        for (Map.Entry<String, String> entry : customPropertyId2DataTypeMap.entrySet()) {
            String customPropertyId = entry.getKey();
            String dataType = entry.getValue();
            switch (dataType) {
                case "Integer":
                case "Long":
                    if (!measurements.containsKey("device_tag_value_int")) {
                        measurements.put("device_tag_value_int", new HashSet<String>() {
                            {
                                add(customPropertyId);
                            }
                        });
                    } else {
                        measurements.get("device_tag_value_int").add(customPropertyId);
                    }
                    break;
                case "Double":
                    if (!measurements.containsKey("device_tag_value_double")) {
                        measurements.put("device_tag_value_double", new HashSet<String>() {
                            {
                                add(customPropertyId);
                            }
                        });
                    } else {
                        measurements.get("device_tag_value_double").add(customPropertyId);
                    }
                    break;
                case "Boolean":
                    if (!measurements.containsKey("device_tag_value_boolean")) {
                        measurements.put("device_tag_value_boolean", new HashSet<String>() {
                            {
                                add(customPropertyId);
                            }
                        });
                    } else {
                        measurements.get("device_tag_value_boolean").add(customPropertyId);
                    }
                    break;
                default:
                    // The default branch also catches unrecognised type names and sends them to
                    // the string measurement.
                    if (!measurements.containsKey("device_tag_value_string")) {
                        measurements.put("device_tag_value_string", new HashSet<String>() {
                            {
                                add(customPropertyId);
                            }
                        });
                    } else {
                        measurements.get("device_tag_value_string").add(customPropertyId);
                    }
                    break;
            }
        }
        return measurements;
    }

}
