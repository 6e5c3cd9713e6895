package com.lanrilor.iiot.apps.store.model;

import com.influxdb.query.FluxRecord;
import com.influxdb.query.FluxTable;
import com.lanrilor.iiot.apps.store.common.AdjacentType;
import com.lanrilor.iiot.apps.store.common.AdjacentUtils;
import com.lanrilor.iiot.apps.store.common.DateUtil;
import com.lanrilor.iiot.apps.store.utils.DbUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.QueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_influxdb", parent = "time_series_store", type = Model.ModelType.Data, displayName = "InfluxDB数据库存储操作")
public class InfluxDBStore extends BaseModel<InfluxDBStore> {

    private static final Logger logger = LoggerFactory.getLogger(InfluxDBStore.class);

    /**
     * Shared by all connections built in this class. Changing it affects every InfluxDB client
     * created afterwards.
     */
    private static okhttp3.OkHttpClient.Builder CLIENT = new OkHttpClient.Builder()
            .connectTimeout(5000, TimeUnit.MILLISECONDS)
            .readTimeout(600000, TimeUnit.MILLISECONDS)
            .writeTimeout(600000, TimeUnit.MILLISECONDS);
    static InfluxDB influxDB = null;

    static String dbName = null;


    private List<Map<String, Object>> getStateResultByFlux(List<FluxTable> tables, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (tables == null || tables.size() == 0) {
            return result;
        }
        Map<String, List<Map<String, Object>>> customPropertyMap = new HashMap<>();
        for (FluxTable table : tables) {
            List<FluxRecord> records = table.getRecords();
            for (FluxRecord record : records) {
                Map<String, Object> valuesByRecord = record.getValues();
                // A record without a custom_property_id or _time value throws here, and the whole
                // call fails.
                String customPropertyId = valuesByRecord.get("custom_property_id").toString();
                Object value = valuesByRecord.get("_value");
                Instant timeInstant = (Instant) valuesByRecord.get("_time");
                Long time = timeInstant.toEpochMilli();
                Map<String, Object> customPropertyValueItem = new HashMap<>();
                customPropertyValueItem.put("time", time);
                customPropertyValueItem.put("value", value);
                List<Map<String, Object>> stateList = null;
                if (customPropertyMap.containsKey(customPropertyId)) {
                    stateList = customPropertyMap.get(customPropertyId);
                } else {
                    stateList = new ArrayList<>();
                }
                stateList.add(customPropertyValueItem);
                customPropertyMap.put(customPropertyId, stateList);
            }
        }
        Comparator comparator = (Comparator<Map<String, Object>>) (m1, m2) -> {
            Long time1 = (Long) m1.get("time");
            Long time2 = (Long) m2.get("time");
            return time1.compareTo(time2);
        };
        for (String entityIdCustomPropertyId : customPropertyMap.keySet()) {
            List<Map<String, Object>> stateList = customPropertyMap.get(entityIdCustomPropertyId);
            // Keys are split at the first underscore only, so the entity id must not contain "_";
            // the rest, underscores included, becomes the custom property id. Keys with no
            // underscore are skipped.
            String[] parts = entityIdCustomPropertyId.split("_", 2);
            if (parts.length != 2) {
                continue;
            }
            String entityId = parts[0];
            String customPropertyId = parts[1];
            // Sorting happens per key after all tables are merged, because records for one key can
            // come from several Flux tables in any order.
            Collections.sort(stateList, comparator);
            for (int i = 0; i < stateList.size(); i++) {
                Map<String, Object> currentMap = stateList.get(i);
                long duration = 0;
                Long currentTime = (Long) currentMap.get("time");
                if (i < stateList.size() - 1) {
                    Map<String, Object> nextMap = stateList.get(i + 1);
                    Long nextTime = (Long) nextMap.get("time");
                    duration = nextTime - currentTime;
                } else {
                    // The last state of each series lasts until endTime, so endTime must not be
                    // earlier than the newest record, or the duration is negative. Example:
                    // records at 1000 and 4000 with endTime 10000 give durations 3000 and 6000.
                    duration = endTime - currentTime;
                }
                currentMap.put("entity_id", entityId);
                currentMap.put("custom_property_id", customPropertyId);
                currentMap.put("duration", duration);
                result.add(currentMap);
            }
        }
        return result;
    }

    static private Long dbFirstTime = 0L;

    /**
     * 获取数据库数据最早时间
     */
    public Long getFirstTime(RecordSet rs) {
        // The earliest time is cached in a static for the process lifetime and shared by all
        // instances. Zero means "not yet computed", so a real epoch-zero time would be looked up
        // again on every call.
        if (dbFirstTime != 0) {
            return dbFirstTime;
        }
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        Long firstTime = 0L;

        for (String measurement : measurements) {
            String finalMeasurement = getFinalMeasurement(dbName, "", measurement);
            String sql = String.format("select first(current_value)  from %s ", finalMeasurement);
            List<Map<String, Object>> temps = null;
            try {

                temps = (List<Map<String, Object>>) rs.call("query", sql);
            } catch (Exception e) {
                logger.error("获取数据最早时间超时，sql:{}", sql);
            }
            if (CollectionUtils.isEmpty(temps)) {
                continue;
            }
            for (Map<String, Object> temp : temps) {
                Object timeObj = (Object) temp.get("time");
                Long time = DateUtil.utcStrToMillis(
                        timeObj.toString());
                // Keeps the smallest time seen. The zero check lets the first real value always
                // replace the initial value.
                if (firstTime != 0 && firstTime <= time) {
                    continue;
                }
                firstTime = time;

            }
        }
        if (firstTime == 0) {
            Long nowTime = System.currentTimeMillis();
            // With no data in any measurement, the fallback is 180 days before now: 60 s × 1000 ×
            // 60 × 24 × 30 × 6 = 15,552,000,000 ms. That fallback is also cached.
            firstTime = nowTime -60l* 1000l * 60l * 24l * 30l * 6l;
        }
        dbFirstTime = firstTime;

        return firstTime;
    }


    private String getFinalMeasurement(String database, String retentionPolicy, String measurement) {
        // A blank retention policy falls back to autogen, so the result is always a fully quoted
        // three-part name.
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }
        //format "db"."rp"."measurement"
        return String.format("\"%s\".\"%s\".\"%s\"", database, retentionPolicy, measurement);
    }

    private List<Map<String, Object>> aggAdjacentByTimeList(RecordSet rs, AdjacentType adjacentType, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> entityIdTimeList) {
        if (entityIdTimeList == null || entityIdTimeList.size() == 0) {
            return new ArrayList<>();
        }
        try {
            Map<String, List<Tuple<Long, Long>>> entityIdTimeMap = new HashMap<>();
            for (Map<String, Object> entityIdTime : entityIdTimeList) {
                String entityId = entityIdTime.get("entity_id").toString();
                Long startTimeByCondition = (Long) entityIdTime.get("start_time");
                Long endTimeByCondition = (Long) entityIdTime.get("end_time");
                List<Tuple<Long, Long>> timeTupleByEntity = new ArrayList<>();
                if (entityIdTimeMap.containsKey(entityId)) {
                    timeTupleByEntity = entityIdTimeMap.get(entityId);
                }
                timeTupleByEntity.add(new Tuple<>(startTimeByCondition, endTimeByCondition));
                entityIdTimeMap.put(entityId, timeTupleByEntity);
            }
            Map<String, Double> preCustomPropertyIdValue = new HashMap<>();
            //取开始时间前一个月内的最后一个值，作为开始搜索时间点的前一个值
            Long beforeOneMonth = startTime - 60 * 60 * 1000L * 24 * 30;
            // These last values seed the previous value, so the first point in range already
            // yields an adjacent result instead of having no predecessor.
            List<Map<String, Object>> lastData = last(rs, entityIds, customPropertyIds, beforeOneMonth, startTime);
            if (lastData != null) {

                for (Map<String, Object> dataItem : lastData) {
                    if (dataItem.get("value") == null) {
                        continue;
                    }
                    String finalCustomPropertyId = dataItem.get("entity_id") + "_" + dataItem.get("custom_property_id");
                    Double value = Double.parseDouble(dataItem.get("value").toString());
                    preCustomPropertyIdValue.put(finalCustomPropertyId, value);
                }
            }
            List<Map<String, Object>> result = new ArrayList<>();
            Set<String> measurements = new HashSet<>();
            measurements.add("device_tag_value_int");
            measurements.add("device_tag_value_double");
            List<String> finalCustomPropertyIds = new ArrayList<>();
            for (String entityId : entityIds) {
                // Entities with no time windows are left out of the query, because every one of
                // their points would fail the window check anyway.
                if (!entityIdTimeMap.containsKey(entityId)) {
                    continue;
                }
                for (String customPropertyId : customPropertyIds) {
                    String finalCustomPropertyId = entityId + "_" + customPropertyId;
                    finalCustomPropertyIds.add(finalCustomPropertyId);
                }
            }
            if (finalCustomPropertyIds.size() == 0) {
                return new ArrayList<>();
            }
            // The int and double series are read one after another in HashSet order, and the
            // previous-value map is shared between them. The order in the result therefore depends
            // on that set order.
            for (String measurement : measurements) {
                Integer limit = 5000;
                Integer offset = 0;
                Boolean hasNext = true;
                // Pages of 5000 rows are fetched until a page comes back short. A page that is
                // exactly full always costs one more, empty query.
                while (hasNext) {
                    String sql = getQuerySql(measurement, finalCustomPropertyIds, startTime, endTime, limit, offset);
                    List<Map<String, Object>> queryList = query(rs, sql);
                    if (queryList == null) {
                        queryList = new ArrayList<>();
                    }
                    if (queryList.size() < limit) {
                        hasNext = false;
                    }
                    for (Map<String, Object> item : queryList) {
                        String entityIdCustomPropertyId = (String) item.get("custom_property_id");
                        // This split has no limit, so a custom property id that contains "_" keeps
                        // only its part before the next underscore. Here the key is split into at
                        // least two parts.
                        String[] entityIdCustomPropertyIdPart = entityIdCustomPropertyId.split("_");
                        String entityId = entityIdCustomPropertyIdPart[0];
                        String customPropertyId = entityIdCustomPropertyIdPart[1];
                        List<Tuple<Long, Long>> entityTimeList = entityIdTimeMap.get(entityId);
                        Long timeByItem = DateUtil.utcStrToMillis(
                                item.get("time").toString());
                        if (!DateUtil.checkTimeValid(timeByItem, entityTimeList)) {
                            continue;
                        }
                        Double currentValue = Double.parseDouble(item.get("current_value").toString());
                        Map<String, Object> resultItem = new HashMap<>();
                        resultItem.put("value", AdjacentUtils.getAdjacent(adjacentType, preCustomPropertyIdValue.get(entityIdCustomPropertyId), currentValue));
                        resultItem.put("entity_id", entityId);
                        resultItem.put("custom_property_id", customPropertyId);
                        resultItem.put("time", timeByItem);
                        result.add(resultItem);
                        // The previous value is updated only for points that pass the time-window
                        // check, so each adjacent value is taken against the last kept point.
                        preCustomPropertyIdValue.put(entityIdCustomPropertyId, currentValue);
                    }
                    offset += limit;
                }
            }
            return result;
        } catch (Exception e) {
            logger.error("influxdbStore 查询aggAdjacentByTimeList异常,聚合函数:{}, " +
                            "entityIds：{}, customPropertyIds："
                            + "{}, startTime:{}, " +
                            "endTime："
                            + "{}",
                    adjacentType, entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    private InfluxDB createConnection(Map<String, Object> dbConfigMap) {
        try {
            String connectType = MapUtils.getString(dbConfigMap, "connect_type");
            String username = MapUtils.getString(dbConfigMap, "username");
            String password = MapUtils.getString(dbConfigMap, "password");
            String connectUrl = null;
            if (("ip").equals(connectType)) {
                String ip = MapUtils.getString(dbConfigMap, "ip");
                int port = MapUtils.getIntValue(dbConfigMap, "port");

                connectUrl = String.format("http://%s:%d", ip, port);
            } else if ("http".equals(connectType) || StringUtils.isBlank(connectType)) {
                String url = MapUtils.getString(dbConfigMap, "url");
                // In http mode, everything from the first occurrence of the database name onward
                // is cut off the URL. If that text also occurs earlier in the URL, for example in
                // the host, the cut happens there.
                String dbName = DbUtils.getDbNameFromInfluxdbHttpUrl(url);
                if (StringUtils.isNotBlank(dbName)) {
                    connectUrl = url.split(dbName)[0];
                } else {
                    connectUrl = url;
                }
            } else {
                // Wrapped by the catch below, so callers see the generic connection error with
                // this one as the cause.
                throw new AppException("不支持的connectType：" + connectType);
            }
            InfluxDB influxDB = null;
            if (StringUtils.isBlank(username)) {
                // Every connection reuses the same static OkHttp builder: 5 s connect and 10
                // minute read/write timeouts. The long timeouts let slow, large queries finish.
                influxDB = InfluxDBFactory.connect(connectUrl, CLIENT);
            } else {
                influxDB = InfluxDBFactory.connect(connectUrl, username, password, CLIENT);
            }
            return influxDB;
        } catch (Exception e) {
            throw new AppException("获取InfluxDB数据库连接发生异常", e);
        }
    }

    private List<Map<String, Object>> processResult(ResultSet resultSet) throws SQLException {
        // A null result set gives an empty list rather than an error.
        if (Objects.isNull(resultSet)) {
            return new LinkedList<>();
        }
        List<Map<String, Object>> resultList = new ArrayList<>();
        while (resultSet.next()) {
            Map<String, Object> rowMap = createRowMap(resultSet);
            resultList.add(rowMap);
        }
        return resultList;
    }

    private Map<String, Object> createRowMap(ResultSet resultSet) throws SQLException {
        ResultSetMetaData meta = resultSet.getMetaData();
        Map<String, Object> rowMap = new HashMap<>();
        // JDBC columns are numbered from 1. Duplicate labels keep the value of the last such
        // column.
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            String colLabel = meta.getColumnLabel(i);
            Object value = resultSet.getObject(i);
            rowMap.put(colLabel, value);
        }
        return rowMap;
    }

    @MethodService(name = "getDatabaseNames", description = "查询数据库名称列表")
    public List<Object> getDatabaseNames(RecordSet rs, String dbConfigId, String keyWord) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        // Only the first matching config is read, because the search is limited to one row.
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(Filter.equal("id", dbConfigId),
                Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        InfluxDB influxDB = null;
        try {
            List<Map<String, Object>> rowList = new ArrayList<>();
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            String defaultDb = getDbName(dbConfigMap);
            influxDB = createConnection(dbConfigMap);
            // The configured database is passed only as the query context, and SHOW DATABASES
            // still lists every database.
            QueryResult results = influxDB.query(new org.influxdb.dto.Query("SHOW DATABASES", defaultDb));

            QueryResult.Result oneResult = results.getResults().get(0);
            // No series means no databases, and the result stays empty.
            if (oneResult.getSeries() == null || oneResult.getSeries().size() == 0) {
            } else {
                QueryResult.Series series = oneResult.getSeries().get(0);
                List<String> columns = series.getColumns();
                List<List<Object>> values = series.getValues();
                //挨个取出表中的记录
                for (List<Object> value : values) {
                    Map<String, Object> row = new HashMap<>();
                    for (String column : columns) {
                        int index = columns.indexOf(column);
                        Object v = value.get(index);
                        row.put(column, v);
                    }
                    rowList.add(row);
                }
            }
            List<Object> result = new ArrayList<>();
            for (Map<String, Object> row : rowList) {
                String dbName = row.get("name").toString();
                // The server's own _internal database is always hidden from the list.
                if (dbName.equals("_internal")) {
                    continue;
                }
                // Keyword matching is a case-sensitive substring test. A blank keyword returns all
                // names.
                if (StringUtils.isNotBlank(keyWord)) {
                    if (dbName.contains(keyWord)) {
                        result.add(dbName);
                    }
                } else {
                    result.add(dbName);
                }
            }
            return result;
        } catch (Exception e) {
            throw new AppException("查询数据库名称列表失败，详情：" + e.getMessage(), e);
        } finally {
            // Each call opens its own connection and closes it here on both success and failure.
            if (!Objects.isNull(influxDB)) {
                influxDB.close();
            }
        }
    }

    @MethodService(name = "searchTables", description = "查询数据库表列表")
    public List<Object> searchTables(RecordSet rs, String dbConfigId, String database, String keyWord, Integer limit, Integer offset) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(Filter.equal("id", dbConfigId), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        InfluxDB influxDB = null;
        // A missing or non-positive limit falls back to 1000, and a negative or missing offset
        // becomes 0.
        if (Objects.isNull(limit) || limit <= 0) {
            limit = 1000;
        }
        if (Objects.isNull(offset) || offset <= 0) {
            offset = 0;
        }
        try {
            List<Map<String, Object>> rowList = new ArrayList<>();
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            influxDB = createConnection(dbConfigMap);
            // SHOW MEASUREMENTS runs against the database argument, not the one in the config.
            QueryResult results = influxDB.query(new org.influxdb.dto.Query("SHOW MEASUREMENTS", database));

            QueryResult.Result oneResult = results.getResults().get(0);
            if (oneResult.getSeries() == null || oneResult.getSeries().size() == 0) {
            } else {
                QueryResult.Series series = oneResult.getSeries().get(0);
                List<String> columns = series.getColumns();
                List<List<Object>> values = series.getValues();
                //挨个取出表中的记录
                for (List<Object> value : values) {
                    Map<String, Object> row = new HashMap<>();
                    for (String column : columns) {
                        int index = columns.indexOf(column);
                        Object v = value.get(index);
                        row.put(column, v);
                    }
                    rowList.add(row);
                }
            }
            List<Object> result = new ArrayList<>();
            for (Map<String, Object> row : rowList) {
                String tabName = MapUtils.getString(row, "name");
                if (StringUtils.isNotBlank(keyWord)) {
                    if (tabName.contains(keyWord)) {
                        result.add(tabName);
                    }
                } else {
                    result.add(tabName);
                }
            }
            if (CollectionUtils.isNotEmpty(result)) {
                // Names are sorted before paging so that offset and limit give stable pages
                // between calls.
                result.sort((obj1, obj2) -> {
                    final String value1 = (String) obj1;
                    final String value2 = (String) obj2;

                    return value1.compareTo(value2);
                });
            }
            // All measurements are loaded and filtered in memory, and only then skipped and
            // limited.
            return result.stream().skip(offset).limit(limit).collect(Collectors.toList());
        } catch (Exception e) {
            throw new AppException("查询数据库表列表失败，详情：" + e.getMessage(), e);
        } finally {
            if (!Objects.isNull(influxDB)) {
                influxDB.close();
            }
        }
    }

}
