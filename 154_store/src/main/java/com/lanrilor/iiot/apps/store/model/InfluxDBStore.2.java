package com.lanrilor.iiot.apps.store.model;

import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.InfluxDBClientFactory;
import com.influxdb.query.FluxTable;
import com.lanrilor.iiot.apps.store.common.DateUtil;
import com.lanrilor.iiot.apps.store.common.QualityEnum;
import com.lanrilor.iiot.apps.store.common.StoreConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.engine.utils.Tuple4;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.influxdb.InfluxDB;
import org.influxdb.dto.BatchPoints;
import org.influxdb.dto.Point;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_influxdb", parent = "time_series_store", type = Model.ModelType.Data, displayName = "InfluxDB数据库存储操作")
public class InfluxDBStore extends BaseModel<InfluxDBStore> {
    private static final Logger logger = LoggerFactory.getLogger(InfluxDBStore.class);
    static InfluxDB influxDB = null;
    static String dbUrl = null;
    static String dbUsername = null;
    static String dbPassword = null;
    static String dbName = null;

    /**
     * 批量插入大数据
     * @param rs
     * @param database
     * @param measurement
     * @param fieldsList
     * @return
     */
    public String batchInsertWithSubPre(RecordSet rs, String database, String measurement, String retentionPolicy, String subTablePrefix, List<Map<String, String>> tagsList, List<Map<String, Object>> fieldsList) {
        if (CollectionUtils.isEmpty(fieldsList)) {
            throw new IllegalArgumentException("fieldsList不能为空");
        }

        if (StringUtils.isBlank(database)) {
            database = dbName;
        }

        BatchPoints batchPoints = BatchPoints
                .database(database)
                .consistency(InfluxDB.ConsistencyLevel.ANY)
                .retentionPolicy(retentionPolicy)
                .build();

        boolean hasTags = CollectionUtils.isNotEmpty(tagsList);
        for (int i = 0; i < fieldsList.size(); i++) {
            Map<String, Object> fields = fieldsList.get(i);
            // 确定current值
            Object currentValue = parseCurrentValueByMeasurement(measurement, fields);
            fields.put("current_value", currentValue);
            long time = MapUtils.getLongValue(fields, "time", 0);
            fields.remove("time");

            Point.Builder pointBuilder = Point.measurement(measurement)
                    .time(time, TimeUnit.MILLISECONDS)
                    .fields(fields);

            if (hasTags) {
                pointBuilder.tag(tagsList.get(i));
            }

            batchPoints.point(pointBuilder.build());
        }

        try {
            influxDB.write(batchPoints);
            return "success";
        } catch (Exception e) {
            String msg = e.toString();
            if (msg.contains("TimeoutException")) {
                return "timeout："+msg;
            }  else if (msg.contains("ConnectException")) {
                return "disconnect："+msg;
            } else if (msg.contains("PointsBeyondRetentionPolicyException")) {
                return "expire："+msg;
            } else if (msg.contains("field type conflict")) {
                // 类型不正确
                return "error_type："+msg;
            } else {
                return "error："+msg;
            }
        }
    }

    public String batchInsert2(RecordSet rs, String measurement, List<Map<String, Object>> valuesList) {
        BatchPoints batchPoints = BatchPoints
                .database(dbName)
                .consistency(InfluxDB.ConsistencyLevel.ANY)
                .build();

        for (Map<String, Object> values : valuesList) {
            Map<String, Object> fields = MapUtils.getMap(values, "fields");
            // 确定current值
            Object currentValue = parseCurrentValueByMeasurement(measurement, fields);
            fields.put("qs", MapUtils.getInteger(StoreConstant.QS_STR2INT_MAP, MapUtils.getString(fields, "qs"), QualityEnum.Unknown.getV1()));
            fields.put("current_value", currentValue);
            long time = MapUtils.getLongValue(fields, "time", 0);
            Map<String, String> tags = MapUtils.getMap(values, "tags");

            Point.Builder pointBuilder = Point.measurement(measurement)
                    .time(time, TimeUnit.MILLISECONDS)
                    .tag(tags)
                    .fields(fields);

            batchPoints.point(pointBuilder.build());
        }

        try {
            influxDB.write(batchPoints);
            return "success";
        } catch (Exception e) {
            String msg = e.toString().toLowerCase();
            if (msg.contains("timeout")) {
                return "timeout："+msg;
            }  else if (msg.contains("connect")) {
                return "disconnect："+msg;
            } else if (msg.contains("pointsbeyondretentionpolicy") || msg.contains("points beyond retention policy")) {
                return "expire："+msg;
            } else if (msg.contains("field type conflict")) {
                // 类型不正确
                return "syntax："+msg;
            } else {
                return "error："+msg;
            }
        }
    }

    /**
     * 按需求删除大数据
     * @param rs
     * @param sql
     */
    public void delete(RecordSet rs, String sql) {
        influxDB.query(new Query(sql, dbName));
    }

    /**
     * @param rs
     * @param delTagList 删除标签列表
     * @param timeList 对应删除标签的time列表
     * @param tagsList 插入标签
     * @param fieldsList 插入标签参数
     * @param database
     * @param measurement
     */
    public void updateByTag(RecordSet rs, List<Map<String, String>> delTagList, List<Long> timeList, List<Map<String, String>> tagsList, List<Map<String, Object>> fieldsList, String database, String retentionPolicy, String measurement) {
        // 先删除
        for (int i=0; i<delTagList.size(); i++) {
            deleteByTag(rs, delTagList.get(i), timeList.get(i), database, retentionPolicy, measurement);
        }

        // 后插入
        batchInsert(rs, database, measurement, retentionPolicy, tagsList, fieldsList);
    }

    private void deleteByTag(RecordSet rs, Map<String, String> tagItem, long time, String database, String retentionPolicy, String measurement) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }

        Filter filter = new Filter();
        if (tagItem.containsKey("id") && tagItem.containsKey("entity_id") && tagItem.containsKey("alarm_id") && tagItem.containsKey("is_not") && tagItem.containsKey("alarm_type")) {
            filter.and(Filter.equal("id", tagItem.get("id")));
        } else {
            // 按标签删除
            for (Map.Entry<String, String> entry : tagItem.entrySet()) {
                filter.and(Filter.equal(entry.getKey(), entry.getValue()));
            }
        }

        String whereSql = getWhereSqlByFilter(filter);
        if (whereSql.equals("where 1=1 ")) {
            // 不允许无条件删除
            throw new AppException("不允许不带条件删除数据");
        }

        String sql = String.format("delete FROM %s %s", measurement, whereSql);
        influxDB.query(new Query(sql, database));
    }

    /**
     * 多条件查询获取计算结果
     *
     * @param rs
     * @param filter
     * @param database
     * @param measurement
     * @param countField
     * @param groupByStr
     * @return
     */
    public List<Map<String, Object>> queryCountGroupByFilter(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement, String countField, String groupByStr) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }

        String sql = getCountGroupSqlFromFilter(filter, database, retentionPolicy, measurement, countField, groupByStr);
        return (List<Map<String, Object>>) rs.call("queryCommonGroupBySql", sql);
    }

    /**
     * 执行分组查询语句，按分组返回标签和数据行
     *
     * @param rs
     * @param sql
     * @return
     */
    public List<Map<String, Object>> queryCommonGroupBySql(RecordSet rs, String sql) {
        QueryResult results = influxDB.query(new Query(sql, dbName));
        QueryResult.Result oneResult = results.getResults().get(0);
        if (oneResult.getSeries() == null || oneResult.getSeries().size() == 0) {
            return new ArrayList<>();
        }

        // 一个分区对应影响数据
        List<Map<String, Object>> result = new ArrayList<>();
        for (QueryResult.Series series : oneResult.getSeries()) {
            Map<String, Object> resultItem = new HashMap<>();

            List<String> columns = series.getColumns();
            List<List<Object>> values = series.getValues();
            // 一个分区下的实时数据
            List<Map<String, Object>> resultByProperty = new ArrayList<>();
            Map<String, String> tags = series.getTags();
            resultItem.put("tags", tags);
            for (List<Object> value : values) {
                Map<String, Object> row = new HashMap<>();
                for (String column : columns) {
                    int index = columns.indexOf(column);
                    Object v = value.get(index);
                    row.put(column, v);
                }
                resultByProperty.add(row);
            }

            resultItem.put("values", resultByProperty);

            result.add(resultItem);
        }

        return result;
    }

    // 创建保留策略
    public void createRetentionPolicyForDatabase(RecordSet rs, String database, String policyName, String duration, Boolean isDefault) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        String sql = String.format("CREATE RETENTION POLICY \"%s\" ON \"%s\" DURATION %s REPLICATION 1 ", policyName, database, duration);
        if (isDefault) {
            sql += " DEFAULT";
        }
        rs.call("query", sql);
    }

    public void createRetentionPolicy(RecordSet rs, String policyName, String duration, int replication, Boolean isDefault) {
        rs.call("createRetentionPolicyForDatabase", dbName, policyName, duration, isDefault);
    }

    // 查询保留策略是否存在
    public boolean existsRetentionPolicyForDatabase(RecordSet rs, String database, String policyName) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }

        String query = String.format("SHOW RETENTION POLICIES ON \"%s\"", database);
        QueryResult queryResult = influxDB.query(new Query(query, database));

        if (queryResult.getResults() == null || queryResult.getResults().isEmpty()) {
            return false;
        }
        QueryResult.Result result = queryResult.getResults().get(0);
        if (result.getSeries() == null || result.getSeries().isEmpty()) {
            return false;
        }

        QueryResult.Series series = result.getSeries().get(0);
        if (series.getValues() == null || series.getValues().isEmpty()) {
            return false;
        }

        List<List<Object>> values = series.getValues();
        for (List<Object> row : values) {
            String retentionPolicyName = row.get(0).toString();
            if (retentionPolicyName.equals(policyName)) {
                return true;
            }
        }
        return false;
    }

    public void updateRetentionPolicyForDatabase(RecordSet rs, String database, String policyName, String duration) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        if (StringUtils.isBlank(policyName)) {
            policyName = "autogen";
        }

        String sql = String.format("ALTER RETENTION POLICY \"%s\" ON \"%s\" DURATION %s REPLICATION 1", policyName, database, duration);
        rs.call("query", sql);
    }

    // 获取保留策略的保存天数，按小时数换算
    public int getRetentionPolicyDayForDatabase(RecordSet rs, String database, String policyName) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        if (StringUtils.isBlank(policyName)) {
            policyName = "autogen";
        }

        String query = String.format("SHOW RETENTION POLICIES ON \"%s\"", database);
        QueryResult queryResult = influxDB.query(new Query(query, database));

        if (queryResult.getResults() == null || queryResult.getResults().isEmpty()) {
            return 0;
        }
        QueryResult.Result result = queryResult.getResults().get(0);
        if (result.getSeries() == null || result.getSeries().isEmpty()) {
            return 0;
        }

        QueryResult.Series series = result.getSeries().get(0);
        if (series.getValues() == null || series.getValues().isEmpty()) {
            return 0;
        }

        List<List<Object>> values = series.getValues();
        for (List<Object> row : values) {
            String retentionPolicyName = row.get(0).toString();
            if (retentionPolicyName.equals(policyName)) {
                String defaultRetention = row.get(1).toString();
                int hourIndex = defaultRetention.indexOf("h");
                if (hourIndex < 0) {
                    // 无小时部分（如永久保存的 0s）
                    continue;
                }
                String hourStr = defaultRetention.substring(0, hourIndex);
                if (NumberUtils.isCreatable(hourStr)) {
                    return Integer.parseInt(hourStr) / 24;
                }
            }
        }

        return 0;
    }


    /**
     * 周期性时间戳
     *
     * @param rs
     * @param filter
     * @param database
     * @param retentionPolicy autogen
     * @param measurement 表格
     * @param propertyStr 需要获取的属性
     * @param limit 条数
     * @param offset 偏移量
     * @param timeList [{isStart:true,startTime:13410.131131},{isStart:false,endTime:678172893.2},{isStart:true,startTime:3333},{isStart:false,endTime:11111}]
     * @return
     * @throws SQLException
     */
    public List<Map<String, Object>> queryByFilterTimeList(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement, String propertyStr, int limit, int offset, List<Map<String, Object>> timeList) throws SQLException {
        return queryByFilterTimeListAndFrequency(rs, filter, database, retentionPolicy, measurement, propertyStr, limit, offset, timeList, null);
    }

    public List<Map<String, Object>> queryByFilterAndFrequency(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement, String propertyStr, int limit, int offset, String frequency, String order) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }

        String sql = getSqlFromFilter(filter, database, retentionPolicy, measurement, propertyStr, limit, offset, frequency, order);
        return (List<Map<String, Object>>) rs.call("query", sql);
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
                    result.addAll((List<String>) value);
                } else if ("like".equals(child.getOp()) || "=".equals(child.getOp())) {
                    result.add(value.toString().replace("%", ""));
                }
            }
        }

        return result.stream().distinct().collect(Collectors.toList());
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
                    result.addAll((List<String>) value);
                } else if ("like".equals(child.getOp()) || "=".equals(child.getOp())) {
                    result.add(value.toString().replace("%", ""));
                }
            }
        }

        return result.stream().distinct().collect(Collectors.toList());
    }

    private Tuple<Long, Long> getTimeRangeByFilter(Filter filter) {
        if (filter == null) {
            return new Tuple<>(null, null);
        }

        Long startTs = null;
        Long endTs = null;


        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }

            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = child.getField().toString();
            Object value = child.getValue();
            if ("basic_time".equals(field)) {
                if (child.getOp().contains(">")) {
                    startTs = DateUtil.objToTimeMillis(value);
                }
                if (child.getOp().contains("<")) {
                    endTs = DateUtil.objToTimeMillis(value);
                }
            }
        }

        return new Tuple<>(startTs, endTs);
    }

    /**
     * 周期性时间戳+固定频率汇总
     *
     * @param rs
     * @param filter
     * @param database
     * @param retentionPolicy
     * @param measurement measurement
     * @param propertyStr
     * @param limit
     * @param offset
     * @param timeList [{isStart:true,startTime:13410.131131},{isStart:false,endTime:678172893.2},{isStart:true,startTime:3333},{isStart:false,endTime:11111}]
     * @param frequency
     * @return
     * @throws SQLException
     */
    public List<Map<String, Object>> queryByFilterTimeListAndFrequency(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement, String propertyStr, int limit, int offset, List<Map<String, Object>> timeList, String frequency) throws SQLException {
        if (timeList == null || timeList.size() == 0) {
            return new ArrayList<>();
        } else {
            if (StringUtils.isBlank(database)) {
                database = dbName;
            }

            // 解析过滤条件中的设备、属性和时间范围
            Tuple4<List, List, Long, Long> entityIdPropertyIds = getQueryParamsFilter(filter);
            List<String> entityIds = entityIdPropertyIds.getItem1();
            List<String> customPropertyIds = entityIdPropertyIds.getItem2();
            Long startTime = entityIdPropertyIds.getItem3();
            Long endTime = entityIdPropertyIds.getItem4();

            // 针对时间戳的查询满足条件
            List<String> entityIdCustomPropertyIdCondition = getFluxConditionByTimeList(entityIds, customPropertyIds, timeList);

            InfluxDBClient client = null;
            String query = null;
            try {
                client = InfluxDBClientFactory.createV1(dbUrl, dbUsername, dbPassword.toCharArray(),
                        dbName, "autogen"
                );

                String measurementFilter = String.format("r._measurement ==\"%s\"", measurement);
                String filterCustomPropertyId = String.join(" or ", entityIdCustomPropertyIdCondition);

                if (StringUtils.isNotBlank(frequency)) {
                    query = String.format("from(bucket: \"%s/%s\") |> range(start: %s, stop: %s) |> filter(fn:(r) => %s and (%s) ) |> sort(columns:[\"time desc\"]) |> aggregateWindow(every: %s, fn: last)" +
                                    "|> fill(usePrevious: true)" +
                                    "|> drop(columns: [\"_start\",\"_stop\",\"_measurement\"]) |> limit(n:%s,offset:%s)",
                            dbName, "autogen", startTime / 1000, endTime / 1000, measurementFilter, filterCustomPropertyId, frequency, limit, offset);
                } else {
                    query = String.format("from(bucket: \"%s/%s\") |> range(start: %s, stop: %s) |> filter(fn:(r) => %s and (%s) ) |> sort(columns:[\"time desc\"]) |" +
                                    "> drop(columns: [\"_start\",\"_stop\",\"_measurement\"]) |> limit(n:%s,offset:%s)",
                            dbName, "autogen", startTime / 1000, endTime / 1000, measurementFilter, filterCustomPropertyId, limit, offset);
                }

                List<FluxTable> tables = client.getQueryApi().query(query);
                return (List<Map<String, Object>>) rs.getMeta().get("iiot_influxdb_flux", new String[0]).call("parseFluxList", tables);
            } catch (Exception e) {
                logger.error("influxdb服务，查询异常, entityIds:{}, customPropertyIds:{}, sql：{}", entityIds, customPropertyIds, query, e);
            } finally {
                if (client != null) {
                    try {
                        client.close();
                    } catch (Exception e) {
                        logger.error("influxdb服务，state函数的client关闭异常", e);
                    }
                }
            }

            return new ArrayList<>();
        }
    }

    private String getSqlFromFilter(Filter filter, String database, String retentionPolicy, String measurement, String propertyStr, int limit, int offset, String frequency, String order) {
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }
        String finalMeasurement = String.format("\"%s\".\"%s\".\"%s\"", database, retentionPolicy, measurement);

        String whereSql = getWhereSqlByFilter(filter);
        String limitStr = String.format(" LIMIT %s OFFSET %s", limit, offset);
        String orderBy = StringUtils.isNotBlank(order) ? "ORDER BY " + order : "ORDER BY time DESC ";

        // 对关键字加双引号
        propertyStr = StringUtils.replace(propertyStr, ",name,", ",\"name\",");

        if (StringUtils.isNotBlank(frequency)) {
            // 按时长聚合
            propertyStr = propertyStr.replace("current_value", "last(current_value) as current_value");
            String groupByTimeStr = String.format(" GROUP BY time(%s),%s fill(previous)", frequency, "custom_property_id");
            return String.format("SELECT %s FROM %s %s %s %s %s", propertyStr, finalMeasurement, whereSql, groupByTimeStr, orderBy, limitStr);
        } else {
            // 按行输出
            return String.format("SELECT %s FROM %s %s %s %s", propertyStr, finalMeasurement, whereSql, orderBy, limitStr);
        }
    }

}
