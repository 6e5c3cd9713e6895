package com.lanrilor.iiot.apps.store.model;
import com.lanrilor.iiot.apps.store.common.ConnectTypeEnums;
import com.lanrilor.iiot.apps.store.common.KeyLogUtils;
import com.lanrilor.iiot.apps.store.utils.DbUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.Point;
import org.influxdb.dto.Pong;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.InfluxDBClientFactory;
import com.influxdb.query.FluxTable;
import com.lanrilor.iiot.apps.store.common.DateUtil;
import com.lanrilor.iiot.apps.store.common.QualityEnum;
import com.lanrilor.iiot.apps.store.common.StoreConstant;
import com.lanrilor.snest.engine.utils.Tuple4;
import java.util.stream.Collectors;
import org.apache.commons.lang3.math.NumberUtils;
import org.influxdb.dto.BatchPoints;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import java.util.HashSet;
import java.util.Set;
import com.lanrilor.iiot.apps.store.common.AdjacentType;
import com.lanrilor.iiot.apps.store.common.AdjacentUtils;
import com.lanrilor.iiot.apps.store.common.FilterUtils;
import java.util.Arrays;
import com.influxdb.query.FluxRecord;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.time.Instant;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Model(name = "iiot_influxdb", parent = "time_series_store", type = Model.ModelType.Data, displayName = "InfluxDB数据库存储操作")
public class InfluxDBStore extends BaseModel<InfluxDBStore> {
    private static final Logger logger = LoggerFactory.getLogger(InfluxDBStore.class);

    private static OkHttpClient.Builder CLIENT = new OkHttpClient.Builder()
            .connectTimeout(5000, TimeUnit.MILLISECONDS)
            .readTimeout(600000, TimeUnit.MILLISECONDS)
            .writeTimeout(600000, TimeUnit.MILLISECONDS);

    static InfluxDB influxDB = null;
    static String dbUrl = null;
    static String dbUsername = null;
    static String dbPassword = null;
    static String dbName = null;
    private static Long dbFirstTime = 0L;

    public void init(RecordSet rs, Map<String, Object> dbConfigMap) throws Exception {
        String connectStr = null;
        try {
            String strConnectType = MapUtils.getString(dbConfigMap, "connect_type");
            if (StringUtils.isBlank(strConnectType)) {
                strConnectType = ConnectTypeEnums.HTTP.getV();
            }
            ConnectTypeEnums connectType = ConnectTypeEnums.of(strConnectType);
            if (ConnectTypeEnums.IP.equals(connectType)) {
                String dbIp = MapUtils.getString(dbConfigMap, "ip");
                int dbPort = MapUtils.getIntValue(dbConfigMap, "port");
                dbName = MapUtils.getString(dbConfigMap, "database");
                dbUrl = String.format("http://%s:%d", dbIp, dbPort);
            } else if (ConnectTypeEnums.HTTP.equals(connectType)) {
                dbUrl = MapUtils.getString(dbConfigMap, "url");
                // 除了连接url外，拆分出路径中的数据库名称
                String strDbName = DbUtils.getDbNameFromInfluxdbHttpUrl(dbUrl);
                dbName = StringUtils.isNotBlank(strDbName) ? strDbName : MapUtils.getString(dbConfigMap, "database");
                if (StringUtils.isBlank(dbName)) {
                    throw new AppException("数据库名称配置缺失");
                }
                dbUrl = dbUrl.replace("/" + dbName, "");
            } else {
                throw new AppException("不支持的ConnectType：" + connectType);
            }

            dbUsername = MapUtils.getString(dbConfigMap, "username");
            dbPassword = MapUtils.getString(dbConfigMap, "password");

            if (StringUtils.isBlank(dbUsername)) {
                influxDB = InfluxDBFactory.connect(dbUrl);
            } else {
                influxDB = InfluxDBFactory.connect(dbUrl, dbUsername, dbPassword);
            }
            if (!influxDB.databaseExists(dbName)) {
                // 数据库不存在则创建
                influxDB.createDatabase(dbName);
            }
            influxDB.setLogLevel(InfluxDB.LogLevel.NONE);
            connectStr = String.format("url=%s, username=%s, password=%s, database=%s",
                    dbUrl, dbUsername, "******", dbName);
            String message = String.format("存储服务-->influxdb初始化完成: %s",
                    connectStr);
            logger.info(message);
            KeyLogUtils.info(rs.getMeta().get("iiot_log_loki"), message);
        } catch (Exception ex) {
            logger.error("=====================================influxdb无法连接=======================================");
            String message = String.format("存储服务-->连接异常，请检测配置: %s，异常信息: %s",
                    connectStr, ex.getMessage());
            logger.error(message);
            KeyLogUtils.error(rs.getMeta().get("iiot_log_loki"), message);
            throw ex;
        }
    }

    public boolean ping(RecordSet rs) {
        boolean isConnected = false;
        try {
            Pong pong = influxDB.ping();
            if (pong != null) {
                isConnected = true;
            }
        } catch (Exception e) {
            throw new AppException(e);
        }
        return isConnected;
    }

    /**
     * 属性值临时初始化和连接测试
     *
     * @return 连接成功返回true，失败返回false，并且将抛出的异常信息装入msg中
     */
    public Tuple<Boolean, String> testConnection(RecordSet rs, Map<String, Object> dbConfigMap) {
        boolean isConnected = false;
        InfluxDB influxdb = null;
        try {
            String strConnectType = MapUtils.getString(dbConfigMap, "connect_type");
            if (StringUtils.isBlank(strConnectType)) {
                strConnectType = ConnectTypeEnums.HTTP.getV();
            }
            String connUrl = null;
            ConnectTypeEnums connectType = ConnectTypeEnums.of(strConnectType);
            if (ConnectTypeEnums.IP.equals(connectType)) {
                String ip = MapUtils.getString(dbConfigMap, "ip");
                int port = MapUtils.getIntValue(dbConfigMap, "port");
                connUrl = String.format("http://%s:%d", ip, port);
            } else if (ConnectTypeEnums.HTTP.equals(connectType)) {
                connUrl = MapUtils.getString(dbConfigMap, "url");
                String dbName = DbUtils.getDbNameFromInfluxdbHttpUrl(connUrl);
                String database = StringUtils.isNotBlank(dbName) ? dbName : MapUtils.getString(dbConfigMap, "database");
                if (StringUtils.isNotBlank(database)) {
                    connUrl = connUrl.replace("/" + database, "");
                }
            } else {
                throw new AppException("不支持的ConnectType：" + connectType);
            }
            String connUsername = MapUtils.getString(dbConfigMap, "username");
            String connPassword = MapUtils.getString(dbConfigMap, "password");
            if (StringUtils.isBlank(connUsername)) {
                influxdb = InfluxDBFactory.connect(connUrl);
            } else {
                influxdb = InfluxDBFactory.connect(connUrl, connUsername, connPassword);
            }
            Pong pong = influxdb.ping();
            if (pong != null) {
                isConnected = true;
            }
        } catch (Exception e) {
            logger.error("Influxdb测试连通性失败", e);
            return new Tuple(isConnected, e.getMessage());
        } finally {
            if (!Objects.isNull(influxdb)) {
                influxdb.close();
            }
        }
        return new Tuple(isConnected, "");
    }

    public boolean existsDB(RecordSet rs, String dbName) {
        return influxDB.databaseExists(dbName);
    }

    public void createDB(RecordSet rs, String dbName) {
        influxDB.createDatabase(dbName);
    }

    public void deleteDB(RecordSet rs, String dbName) {
        influxDB.deleteDatabase(dbName);
    }

    public void close(RecordSet rs) {
        influxDB.close();
    }

    /**
     * 获取当前所有database的硬盘占用总大小信息
     *
     * @param rs
     * @return 当前InfluxDB的硬盘使用量大小，单位为G
     */
    public double getDiskSize(RecordSet rs, Filter filter) {
        QueryResult queryResult = influxDB.query(new Query("SHOW STATS", dbName));
        double allDiskUsage = 0;
        if (CollectionUtils.isNotEmpty(queryResult.getResults())) {
            QueryResult.Result result = queryResult.getResults().get(0);
            if (CollectionUtils.isNotEmpty(result.getSeries())) {
                for (QueryResult.Series series : result.getSeries()) {
                    if (CollectionUtils.isNotEmpty(series.getValues())) {
                        for (int i = 0; i < series.getColumns().size(); i++) {
                            if ("diskBytes".equals(series.getColumns().get(i))) {
                                double diskUsage = Double.parseDouble(series.getValues().get(0).get(i).toString());
                                allDiskUsage += diskUsage;
                            }
                        }
                    }
                }
            }
        }
        // 原始的硬盘大小的字节数，转换为G
        return allDiskUsage / 1024 / 1024 / 1024;
    }

    public List<Map<String, Object>> query(RecordSet rs, String sql) {
        QueryResult results = influxDB.query(new Query(sql, dbName));
        QueryResult.Series series;
        QueryResult.Result oneResult = results.getResults().get(0);
        if (oneResult.getSeries() == null || oneResult.getSeries().size() == 0) {
            return new ArrayList<>();
        }
        series = oneResult.getSeries().get(0);
        List<String> columns = series.getColumns();
        List<List<Object>> values = series.getValues();

        List<Map<String, Object>> result = new ArrayList<>();
        for (List<Object> value : values) {
            Map<String, Object> row = new HashMap<>();
            for (String column : columns) {
                int index = columns.indexOf(column);
                Object v = value.get(index);
                row.put(column, v);
            }
            result.add(row);
        }
        return result;
    }

    /**
     * 按条件查询数据
     */
    public List<Map<String, Object>> queryByFilter(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement, String propertyStr, int limit, int offset, String order) throws SQLException {
        return queryByFilterAndFrequency(rs, filter, database, retentionPolicy, measurement, propertyStr, limit, offset, null, order);
    }

    /** The form of time_series_store's queryByFilter that the history queries call: newest first. */
    public List<Map<String, Object>> queryByFilter(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement, String propertyStr, int limit, int offset) throws SQLException {
        return queryByFilter(rs, filter, database, retentionPolicy, measurement, propertyStr, limit, offset, null);
    }


    public long queryCountByFilter(RecordSet rs, Filter filter, String countField, String database, String retentionPolicy, String measurement) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }
        // InfluxQL counts no "time": its rows are counted over every field, the fullest one wins.
        String sql = getCountSqlFromFilter(filter, "time".equals(countField) ? "*" : countField, database, retentionPolicy, measurement, null);
        List<Map<String, Object>> temps = (List) rs.call("query", sql);
        if (CollectionUtils.isEmpty(temps)) {
            return 0;
        }
        Map<String, Object> temp = temps.get(0);
        temp.remove("time");
        return temp.values().stream().mapToLong(v -> Double.valueOf(Objects.toString(v, "0")).longValue()).max().orElse(0);
    }

    public List<Map<String, Object>> queryGroupByFilter(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement, long beforeTime, String groupBy, String interval) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }
        String sql = getGroupSqlFromFilter(filter, database, retentionPolicy, measurement, beforeTime, groupBy, interval);
        return queryGroupBy(sql);
    }

    public List<Map<String, Object>> queryFirst(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }
        String sql = getAggregationSql(database, retentionPolicy, measurement, "first", "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(sql);
    }

    public List<Map<String, Object>> queryLast(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }
        String sql = getAggregationSql(database, retentionPolicy, measurement, "last", "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(sql);
    }

    public List<Map<String, Object>> queryLastByCustomPropertyId(RecordSet rs, String database, String retentionPolicy, String measurement,
                                                                 List<String> customPropertyIds, Long startTime, Long endTime) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }
        StringBuilder sbPid = new StringBuilder();
        for (String customPropertyId : customPropertyIds) {
            sbPid.append("^").append(customPropertyId).append("$").append("|");
        }
        String finalMeasurement = String.format("\"%s\".\"%s\".\"%s\"", database, retentionPolicy, measurement);
        sbPid.setLength(sbPid.length() - 1);
        String sql = String.format(
                "select last(current_value) as value from %s where custom_property_id=~/%s/ and time >= %sms and time < %sms and (qs='good' or qs=1) group by custom_property_id",
                finalMeasurement, sbPid, startTime, endTime);
        return queryGroupBy(sql);
    }

    public List<Map<String, Object>> queryMin(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }
        String sql = getAggregationSql(database, retentionPolicy, measurement, "min", "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(sql);
    }

    public List<Map<String, Object>> queryMax(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }
        String sql = getAggregationSql(database, retentionPolicy, measurement, "max", "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(sql);
    }

    public List<Map<String, Object>> queryMean(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }
        String sql = getAggregationSql(database, retentionPolicy, measurement, "mean", "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(sql);
    }

    public List<Map<String, Object>> querySum(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }
        String sql = getAggregationSql(database, retentionPolicy, measurement, "sum", "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(sql);
    }

    public List<Map<String, Object>> queryRange(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }
        String sql = getAggregationSql(database, retentionPolicy, measurement, "spread", "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(sql);
    }

    /**
     * 插入一条数据
     */
    public String insert(RecordSet rs, String database, String measurement, String retentionPolicy,
                         Map<String, String> tags, Map<String, Object> fields, long time, TimeUnit timeUnit) {
        if (MapUtils.isEmpty(fields)) {
            throw new IllegalArgumentException("fields不能为空");
        }
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        Point.Builder builder = Point.measurement(measurement);
        if (MapUtils.isNotEmpty(tags)) {
            builder.tag(tags);
        }

        builder.fields(fields);

        if (0 != time) {
            builder.time(time, timeUnit);
        }

        try {
            influxDB.write(database, retentionPolicy, builder.build());
            return "success";
        } catch (Exception e) {
            String msg = e.toString();
            if (msg.contains("TimeoutException"))
                return "timeout：" + msg;
            if (msg.contains("ConnectException"))
                return "disconnect：" + msg;
            if (msg.contains("PointsBeyondRetentionPolicyException"))
                return "expire：" + msg;
            if (msg.contains("field type conflict"))
                return "error_type：" + msg;

            return "error：" + msg;
        }
    }

    public List<Map<String, Object>> queryLastGroup(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, String interval, String groupBy) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }
        String sql = (String) rs.call("getLastGroupSql", database, retentionPolicy, measurement, entityIds, customPropertyIds, startTime, endTime, interval, groupBy);

        return queryGroupBy(sql);
    }

    public String getLastGroupSql(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, String interval, String groupBy) {
        String finalMeasurement = String.format("\"%s\".\"%s\".\"%s\"", database, retentionPolicy, measurement);
        StringBuilder sqlBuilder = new StringBuilder();

        List<String> entityIdPropertyIds = new ArrayList<>();
        for (String entityId : entityIds) {
            for (String property : customPropertyIds) {
                String entityIdPropertyId = "^" + entityId + "_" + property + "$";
                entityIdPropertyIds.add(entityIdPropertyId);
            }
        }

        sqlBuilder.append("select last(current_value) as value from %s where 1=1 ");

        if (entityIdPropertyIds.size() > 0) {
            String customPropertyIdStr = String.join("|", entityIdPropertyIds);
            sqlBuilder.append(String.format("and custom_property_id=~/%s/ ", customPropertyIdStr));
        }

        sqlBuilder.append("and time >= %sms and time < %sms and (qs='good' or qs=1) group by time(%s),%s fill(previous)");

        return String.format(sqlBuilder.toString(), finalMeasurement, startTime, endTime, interval, groupBy);
    }

    /**
     * 批量插入数据，不指定子表前缀
     *
     * @param database        数据库名字
     * @param measurement     表名
     * @param retentionPolicy 策略
     * @param tagsList        标签
     * @param fieldsList      字段
     * @return 错误消息 / success
     */
    public String batchInsert(RecordSet rs, String database, String measurement, String retentionPolicy, List<Map<String, String>> tagsList, List<Map<String, Object>> fieldsList) {
        return this.batchInsertWithSubPre(rs, database, measurement, retentionPolicy, null, tagsList, fieldsList);
    }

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
            Map<String, Object> pointFields = new HashMap<>(fields);
            pointFields.remove("time");
            Map<String, String> tags = MapUtils.getMap(values, "tags");

            Point.Builder pointBuilder = Point.measurement(measurement)
                    .time(time, TimeUnit.MILLISECONDS)
                    .tag(tags)
                    .fields(pointFields);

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
        String insertResult = batchInsert(rs, database, measurement, retentionPolicy, tagsList, fieldsList);
        if (!"success".equals(insertResult)) {
            throw new AppException("更新数据插入失败：" + insertResult);
        }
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

        String sql = String.format("delete FROM %s %sand time = %dms", measurement, whereSql, time);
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
                client = InfluxDBClientFactory.createV1(dbUrl, dbUsername, StringUtils.defaultString(dbPassword).toCharArray(),
                        dbName, "autogen"
                );

                String measurementFilter = String.format("r._measurement ==\"%s\"", measurement);
                String filterCustomPropertyId = String.join(" or ", entityIdCustomPropertyIdCondition);

                if (StringUtils.isNotBlank(frequency)) {
                    query = String.format("from(bucket: \"%s/%s\") |> range(start: %s, stop: %s) |> filter(fn:(r) => %s and (%s) ) |> sort(columns:[\"time desc\"]) |> aggregateWindow(every: %s, fn: last)" +
                                    "|> fill(usePrevious: true)" +
                                    "|> drop(columns: [\"_start\",\"_stop\",\"_measurement\"]) |> limit(n:%s,offset:%s)",
                            dbName, "autogen", startTime / 1000, endTime / 1000, measurementFilter, filterCustomPropertyId, checkFrequency(frequency), limit, offset);
                } else {
                    query = String.format("from(bucket: \"%s/%s\") |> range(start: %s, stop: %s) |> filter(fn:(r) => %s and (%s) ) |> sort(columns:[\"time desc\"]) |" +
                                    "> drop(columns: [\"_start\",\"_stop\",\"_measurement\"]) |> limit(n:%s,offset:%s)",
                            dbName, "autogen", startTime / 1000, endTime / 1000, measurementFilter, filterCustomPropertyId, limit, offset);
                }

                List<FluxTable> tables = client.getQueryApi().query(query);
                return (List<Map<String, Object>>) rs.getMeta().get("iiot_influxdb_flux").call("parseFluxList", tables);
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
            String groupByTimeStr = String.format(" GROUP BY time(%s),%s fill(previous)", checkFrequency(frequency), "custom_property_id");
            return String.format("SELECT %s FROM %s %s %s %s %s", propertyStr, finalMeasurement, whereSql, groupByTimeStr, orderBy, limitStr);
        } else {
            // 按行输出
            return String.format("SELECT %s FROM %s %s %s %s", propertyStr, finalMeasurement, whereSql, orderBy, limitStr);
        }
    }

  static String checkFrequency(String frequency) {
    if (!frequency.matches("\\s*(\\d+(ns|u|µ|ms|s|m|h|d|w))+\\s*(,\\s*-?(\\d+(ns|u|µ|ms|s|m|h|d|w))+\\s*)?")) {
      throw new AppException(String.format("不支持的时间间隔:%s", frequency));
    }
    return frequency;
  }

  private static String timeCondition(String op, Object value) {
    if (!Arrays.asList("=", "!=", ">", "<", ">=", "<=").contains(op)) {
      throw new AppException(String.format("不支持的逻辑符号:%s", op));
    }
    long timeMs = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value).trim());
    return String.format("and time %s %dms ", op, timeMs);
  }

  private String getWhereSqlByFilter(Filter filter){
    StringBuilder whereSql = new StringBuilder("where 1=1 ");
    if(filter!=null) {
      for(Object filterOp: filter){
        if(!(filterOp instanceof Filter.FilterOp)){
          continue;
        }
        Filter.FilterOp child = (Filter.FilterOp)filterOp;
        String field = child.getField().toString();
        Object value = child.getValue();
        String op = child.getOp();
        if("time".equals(field)){
          whereSql.append(timeCondition(op, value));
          continue;
        }
        switch (op) {
          case "=":
          case "!=":
          case ">":
          case "<":
          case ">=":
          case "<=":
            if(value instanceof String) {
              whereSql.append(String.format("and %s %s '%s' ", field, op, value));
            }else {
              whereSql.append(String.format("and %s %s %s ", field, op, value));
            }
            break;
          case "in":
            List<String> valueList = (List<String>)value;
            String ps = valueList.stream().map(p -> "^"+p+"$").collect(Collectors.joining("|"));
            whereSql.append(String.format("and %s=~/%s/ ", field, ps));
            break;
          case "like":
            String valueStr = value.toString().replace("%", "");
            whereSql.append(String.format("and %s=~/%s/ ", field, valueStr));
            break;
          default:
            throw new AppException(String.format("不支持的逻辑符号:%s", op));

        }
      }
    }
    return whereSql.toString();
  }

  /**
   * 根据时间范围和filter条件查询记录数
   * */
  public long queryCountByFilterTimeList(RecordSet rs, Filter filter, String countField, String database, String retentionPolicy, String measurement, List<Map<String, Object>> timeList){
    if(timeList == null || timeList.size() == 0){
      return 0;
    }
    if(StringUtils.isBlank(database)){
      database = dbName;
    }

    Tuple4<List, List, Long, Long> entityIdPropertyIds = getQueryParamsFilter(filter);
    List<String> entityIds = entityIdPropertyIds.getItem1();
    List<String> customPropertyIds = entityIdPropertyIds.getItem2();
    Long startTime = entityIdPropertyIds.getItem3();
    Long endTime = entityIdPropertyIds.getItem4();
    List<String> entityIdCustomPropertyIdCondition =  getFluxConditionByTimeList(entityIds, customPropertyIds, timeList);



    InfluxDBClient client = null;
    try {
      client = InfluxDBClientFactory.createV1(dbUrl, dbUsername, StringUtils.defaultString(dbPassword).toCharArray(), dbName,
          "autogen");
      String measurementFilter = String.format("r._measurement ==\"%s\"", measurement);
      String filterCustomPropertyId = String.join(" or ", entityIdCustomPropertyIdCondition);
      String query = String
          .format("from(bucket: \"%s/%s\") |> range(start: %s, stop: %s) |> filter(fn:(r) => " +
                  "%s and (%s) and  r._field==\"current_value\") |> count(column: \"_value\")", dbName, "autogen",
              startTime / 1000, endTime / 1000, measurementFilter, filterCustomPropertyId);

      List<FluxTable> tables = client.getQueryApi().query(query);
      return (long) rs.getMeta().get("iiot_influxdb_flux").call("parseFluxCount", tables);

    } catch (Exception e) {
      logger.error("influxdb服务，查询异常, entityIds:{}, customPropertyIds:{}", entityIds, customPropertyIds, e);
    } finally {
      if (client != null) {
        try {
          client.close();
        } catch (Exception e) {
          logger.error("influxdb服务，state函数的client关闭异常", e);
        }
      }
    }
    return 0;
  }



  /**
   * 从filter中获取发杀查询参数取值
   * */
  private Tuple4<List, List, Long, Long> getQueryParamsFilter(Filter filter){
    List<String> customPropertyIdsParams = new ArrayList<>();
    Long startTime = 0L;
    Long endTime = 0L;
    for(Object filterOp: filter){
      if(!(filterOp instanceof Filter.FilterOp)){
        continue;
      }
      Filter.FilterOp child = (Filter.FilterOp)filterOp;
      String field = child.getField().toString();
      String op = child.getOp().toString();
      Object value = child.getValue();
      if("custom_property_id".equals(field)){
        if("in".equals(child.getOp())){
          customPropertyIdsParams.addAll((List<String>)value);
          continue;
        }
        if("like".equals(child.getOp())){
          customPropertyIdsParams.add(value.toString().replace("%",""));
          continue;
        }
        if("=".equals(child.getOp())){
          customPropertyIdsParams.add(value.toString().replace("%",""));
          continue;
        }
      }
      if("time".equals(field)){
        if(">".equals(op) || ">=".equals(op)){
          startTime = (Long) value;
          continue;
        }
        if("<".equals(op) || "<=".equals(op)){
          endTime = (Long) value;
          continue;
        }
      }
    }

    List<String> entityIds = new ArrayList<>();
    List<String> customPropertyIds = new ArrayList<>();
    for(String customPropertyIdsParam: customPropertyIdsParams){
      int index = customPropertyIdsParam.indexOf("_");
      String entityId = customPropertyIdsParam.substring(0, index);
      String customPropertyId = customPropertyIdsParam.substring(index+1);
      if(entityIds.indexOf(entityId) <0){
        entityIds.add(entityId);
      }
      if(customPropertyIds.indexOf(customPropertyId)<0){
        customPropertyIds.add(customPropertyId);
      }
    }
    return new Tuple4(entityIds, customPropertyIds, startTime, endTime);

  }

  private String getCountSqlFromFilter(Filter filter, String countField, String database, String retentionPolicy, String measurement,
      List<List<String>> finalConditionList) {
    measurement = String.format("\"%s\".\"%s\".\"%s\"", database, retentionPolicy, measurement);
    StringBuilder whereSql = new StringBuilder("where 1=1 ");
    if(filter!=null) {
      for(Object filterOp: filter){
        if(!(filterOp instanceof Filter.FilterOp)){
          continue;
        }
        Filter.FilterOp child = (Filter.FilterOp)filterOp;
        String field = child.getField().toString();
        Object value = child.getValue();
        String op = child.getOp();
        if("time".equals(field)){
          whereSql.append(timeCondition(op, value));
          continue;
        }
        switch (op) {
          case "=":
          case "!=":
          case ">":
          case "<":
          case ">=":
          case "<=":
            if(value instanceof String) {
              whereSql.append(String.format("and %s %s '%s' ", field, op, value));
            }else {
              whereSql.append(String.format("and %s %s %s ", field, op, value));
            }
            break;
          case "in":
            List<String> valueList = (List<String>)value;
            String ps = String.join("|", valueList);
            whereSql.append(String.format("and %s=~/^(?:%s)$/ ", field, ps));
            break;
          case "like":
            String valueStr = value.toString().replace("%", "");
            whereSql.append(String.format("and %s=~/%s/ ", field, valueStr));
            break;
          default:
            throw new AppException(String.format("不支持的逻辑符号:%s", op));

        }
      }
    }
    return String.format("SELECT count(%s) FROM %s %s", countField, measurement, whereSql);
  }

  private String getCountGroupSqlFromFilter(Filter filter, String database,
      String retentionPolicy, String measurement, String countFiled, String groupByStr) {
    measurement = String.format("\"%s\".\"%s\".\"%s\"", database, retentionPolicy, measurement);
    String whereSql = this.getWhereSqlByFilter(filter);

    return String
        .format("SELECT count(%s) as value FROM %s %s group by %s ", countFiled,
            measurement, whereSql, groupByStr);
  }

  private String getGroupSqlFromFilter(Filter filter, String database, String retentionPolicy,
      String measurement, long beforeTime, String groupBy, String interval) {
    measurement = String.format("\"%s\".\"%s\".\"%s\"", database, retentionPolicy, measurement);
    StringBuilder whereSql = new StringBuilder("where 1=1 ");

    if(filter!=null) {
      for(Object filterOp: filter){
        if(!(filterOp instanceof Filter.FilterOp)){
          continue;
        }
        Filter.FilterOp child = (Filter.FilterOp)filterOp;
        String field = child.getField().toString();
        Object value = child.getValue();
        String op = child.getOp();
        if("time".equals(field)){
          whereSql.append(timeCondition(op, value));
          continue;
        }
        switch (op) {
          case "=":
          case "!=":
          case ">":
          case "<":
          case ">=":
          case "<=":
            if(value instanceof String) {
              whereSql.append(String.format("and %s %s '%s' ", field, op, value));
            }else {
              whereSql.append(String.format("and %s %s %s ", field, op, value));
            }
            break;
          case "in":
            List<String> valueList = (List<String>)value;
            String ps = String.join("|", valueList);
            whereSql.append(String.format("and %s=~/^(?:%s)$/ ", field, ps));
            break;

          default:
            throw new AppException(String.format("不支持的逻辑符号:%s", op));

        }
      }
    }
    return String.format("select time, FIRST(current_value) as value,FIRST(qs) as qs  from %s  %s and time > %sms group by time(%s),%s ", measurement, whereSql, beforeTime, interval, groupBy);
  }

  private String getConditionSqlByTimeList(List<String> entityIds, List<String> customPropertyIds, List<Map<String, Object>> timeList){
    List<String> entityIdConditionList = new ArrayList<>();
    for(String entityId: entityIds){
      List<Map<String, Object>> timeByEntity = timeList.stream().filter(bean->entityId.equals(bean.get("entity_id"))).collect(Collectors.toList());
      if(timeByEntity.size()==0){
        continue;
      }

      List<String> entityCustomPropertyIds = new ArrayList<>();
      for(String customPropertyId: customPropertyIds){
        entityCustomPropertyIds.add(escapeRegexLiteral(entityId+"_"+customPropertyId));
      }

      List<String> timeConditionList = new ArrayList<>();
      for(Map<String, Object> timeItem: timeByEntity){
        Long startTimeByCondition = (Long)timeItem.get("start_time");
        Long endTimeByCondition = (Long)timeItem.get("end_time");
        String timeConditionItem = String.format("(time >= %sms and time < %sms)", startTimeByCondition, endTimeByCondition);
        timeConditionList.add(timeConditionItem);
      }
      String timeCondition = String.join(" or ", timeConditionList);
      String pidCondition = String.join("|",entityCustomPropertyIds);
      String conditionByEntity = String.format("(custom_property_id =~/%s/ and (%s))",pidCondition, timeCondition);
      entityIdConditionList.add(conditionByEntity);
    }
    if(entityIdConditionList.size()>0){
      return String.format("(%s)",  String.join(" or ", entityIdConditionList));
    }
    return "";
  }

  private List<String> getFluxConditionByTimeList(List<String> entityIds, List<String> customPropertyIds, List<Map<String, Object>> timeList){
    List<String> result = new ArrayList<>();
    for(String entityId: entityIds){
      List<Map<String, Object>> timeByEntity = timeList.stream().filter(bean->entityId.equals(bean.get("entity_id"))).collect(Collectors.toList());
      if(timeByEntity.size()==0){
        continue;
      }

      List<String> entityCustomPropertyIds = new ArrayList<>();
      for(String customPropertyId: customPropertyIds){
        entityCustomPropertyIds.add(String.format("r.custom_property_id == \"%s\"",entityId+"_"+customPropertyId));

      }
      String entityIdCustomPropertyIdCondition = String.join(" or ", entityCustomPropertyIds);

      List<String> entityIdTimeList = new ArrayList<>();
      for(Map<String, Object> timeItem: timeByEntity) {
        Long startTimeByCondition = (Long) timeItem.get("start_time");
        String startTime = DateUtil.toUtcStr(startTimeByCondition);
        Long endTimeByCondition = (Long) timeItem.get("end_time");
        String endTime = DateUtil.toUtcStr(endTimeByCondition);

        String timeConditionItem = String
            .format("(r._time >= %s and r._time < %s )", startTime, endTime);

        entityIdTimeList.add(timeConditionItem);
      }
      String timeCondition = String.join(" or ", entityIdTimeList);
      String entityIdCondition = String.format("((%s) and (%s))",entityIdCustomPropertyIdCondition,
          timeCondition);
      result.add(entityIdCondition);
    }
    return result;
  }

  private static String escapeRegexLiteral(String value) {
    StringBuilder sb = new StringBuilder();
    for (char c : String.valueOf(value).toCharArray()) {
      if ("\\.+*?()|[]{}^$/".indexOf(c) >= 0) {
        sb.append('\\');
      }
      sb.append(c);
    }
    return sb.toString();
  }

  private String getAggregationSql(String database, String retentionPolicy, String measurement,
      String method, String field, List<String> entityIds, List<String> customPropertyIds, Long startTime,
      Long endTime){
     return getAggregationSql(database, retentionPolicy, measurement, method, field, entityIds, customPropertyIds, startTime, endTime, null);
  }

  private String getAggregationSql(String database, String retentionPolicy, String measurement,
      String method, String field, List<String> entityIds, List<String> customPropertyIds, Long startTime,
      Long endTime, List<Map<String, Object>> timeList){
    String customPropertyIdCondition = "";

    if(StringUtils.isBlank(retentionPolicy)){
      retentionPolicy = "autogen";
    }

    String finalMeasurement = String.format("\"%s\".\"%s\".\"%s\"", database, retentionPolicy, measurement);
    if(timeList!=null && timeList.size()!=0){
      customPropertyIdCondition = getConditionSqlByTimeList(entityIds, customPropertyIds, timeList);
    }
    else {
      StringBuilder sbPid = new StringBuilder();
      for (String entityId : entityIds) {
        for (String customPropertyId : customPropertyIds) {
          sbPid.append("^").append(escapeRegexLiteral(entityId + "_" + customPropertyId)).append("$")
              .append("|");
        }
      }
      sbPid.setLength(sbPid.length() - 1);
      customPropertyIdCondition = String.format("custom_property_id=~/%s/", sbPid);
    }
    String methodField = getMethodField(method, field);
    return String.format("select %s as value from %s where %s and time >= %sms and time < %sms and (qs='good' or qs=1) group by custom_property_id", methodField, finalMeasurement, customPropertyIdCondition, startTime, endTime);
  }

  /**
   * The select expression of a statistic over the field: discount counts distinct values; variance
   * and stddev are over the whole population.
   */
  private static String getMethodField(String method, String field){
    String methodField = String.format("%s(%s)", method, field);
    if("discount".equals(method)){
      methodField = String.format("count(distinct(%s))", field);
    }else if("stddev".equals(method) || "variance".equals(method)){
      methodField = getPopulationField(method, "\"" + field + "\"");
    }
    return methodField;
  }

  /**
   * InfluxQL has no variance and its stddev is the sample one: both over the whole population of
   * the field, given as it stands in the query.
   */
  static String getPopulationField(String method, String field){
    String variance = String.format("(count(%s)-1)/count(%s) * pow(stddev(%s), 2)", field, field, field);
    return "stddev".equals(method) ? String.format("sqrt( %s )", variance) : variance;
  }


  public List<Map<String, Object>> queryGroup(RecordSet rs, String sql){
    QueryResult results = influxDB.query(new Query(sql, dbName));
    QueryResult.Result oneResult = results.getResults().get(0);
    if(oneResult.getSeries()==null || oneResult.getSeries().size()==0){
      return new ArrayList<>();
    }
    List<Map<String, Object>> result = new ArrayList<>();
    for(QueryResult.Series series: oneResult.getSeries()){
      List<String> columns = series.getColumns();
      List<List<Object>> values = series.getValues();
      List<Map<String, Object>> resultByProperty = new ArrayList<>();
      Map<String, String> tags = series.getTags();
      String customPropertyIdStr = MapUtils.getString(tags, "custom_property_id");
      for(List<Object> value: values){
        Map<String, Object> row = new HashMap<>();
        for(String column: columns){
          int index = columns.indexOf(column);
          Object v = value.get(index);
          row.put(column, v);
        }
        row.put("custom_property_id", customPropertyIdStr);
        resultByProperty.add(row);

      }
      result.addAll(resultByProperty);
    }

    return result;
  }

  private List<Map<String, Object>> queryGroupBy(String sql){
    QueryResult results = influxDB.query(new Query(sql, dbName));
    QueryResult.Result oneResult = results.getResults().get(0);
    if(oneResult.getSeries()==null || oneResult.getSeries().size()==0){
      return new ArrayList<>();
    }
    List<Map<String, Object>> result = new ArrayList<>();

    for(QueryResult.Series series: oneResult.getSeries()){
      Map<String, Object> resultByPropertyId = new HashMap<>();
      List<String> columns = series.getColumns();
      List<List<Object>> values = series.getValues();
      List<Map<String, Object>> resultByProperty = new ArrayList<>();

      Map<String, String> tags = series.getTags();
      String tagStr = MapUtils.getString(tags, "custom_property_id");
      //拆分entity_id与custom_property_id
      int eIndex = tagStr.indexOf("_");
      String entityId = tagStr.substring(0, eIndex);
      String propertyId = tagStr.substring(eIndex+1);
      tags.put("entity_id", entityId);
      tags.put("custom_property_id", propertyId);

      resultByPropertyId.put("tags", tags);

      for(List<Object> value: values){
        Map<String, Object> row = new HashMap<>();
        for(String column: columns){
          int index = columns.indexOf(column);
          Object v = value.get(index);
          row.put(column, v);
        }

        resultByProperty.add(row);
      }
      resultByPropertyId.put("values", resultByProperty);
      result.add(resultByPropertyId);
    }

    return result;
  }



  private Object parseCurrentValueByMeasurement(String measurement, Map<String, Object> fields){
    Object currentValue;
    switch (measurement){
      case "device_tag_value_boolean":
        currentValue = MapUtils.getBoolean(fields,"current_value");
        break;
      case "device_tag_value_double":
    	//double float类型处理方法
        currentValue = MapUtils.getDouble(fields,"current_value");
        break;
      case "device_tag_value_int":
        currentValue = MapUtils.getInteger(fields,"current_value");
        break;
      default:
        currentValue = MapUtils.getString(fields,"current_value");
        break;
    }
    return currentValue;
  }

  @MethodService(description = "max最大值")
  public List<Map<String, Object>> max(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
    try {
      List<Map<String, Object>> result = new ArrayList<>();
      Set<String> measurements = new HashSet<>();
      measurements.add("device_tag_value_int");
      measurements.add("device_tag_value_double");

      for (String measurement : measurements) {
        String sql = getAggregationSql(dbName, "", measurement, "max",
            "current_value", entityIds, customPropertyIds, startTime, endTime);
        List<Map<String, Object>> groupResult = queryGroupBy(sql);
        installAggregationResult(groupResult, result, startTime);

      }
      return result;
    } catch (Exception e) {
      logger.error(
          "influxdbStore 查询max异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
          rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
    }
    return new ArrayList<>();
  }

    private void installAggregationResult(List<Map<String, Object>> groupResult, List<Map<String, Object>> result, Long startTime) {
        if (Objects.isNull(groupResult) || groupResult.isEmpty()) {
            return;
        }


        for (Map<String, Object> groupMap : groupResult) {
            @SuppressWarnings("unchecked")
			List<Map<String, Object>> values = (List<Map<String, Object>>) groupMap.get("values");
            if (values == null || values.size() == 0) {
                continue;
            }
            @SuppressWarnings("unchecked")
			Map<String, Object> tagMap = (Map<String, Object>) groupMap.get("tags");
            for (Map<String, Object> valueItem : values) {
                Map<String, Object> tempMap = new HashMap<>();
                tempMap.putAll(valueItem);
                tempMap.putAll(tagMap);
                tempMap.put("time", startTime);
                result.add(tempMap);
            }
        }
    }

    @MethodService(description = "min最小值")
    public List<Map<String, Object>> min(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

        Set<String> measurements = new HashSet<String>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");

        try {
            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "min", "current_value", entityIds, customPropertyIds, startTime, endTime);

                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
        } catch (Exception e) {
            logger.error("influxdbStore 查询min异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<Map<String, Object>>();
        }
        return result;
    }

    @MethodService(description = "avg平均值")
    public List<Map<String, Object>> avg(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

        Set<String> measurements = new HashSet<String>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");

        try {


            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "mean", "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
        } catch (Exception e) {
            logger.error("influxdbStore 查询avg异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<Map<String, Object>>();
        }
        return result;
    }

    @MethodService(description = "sum求和值")
    public List<Map<String, Object>> sum(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        Set<String> measurements = new HashSet<String>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");


        try {

            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "sum", "current_value", entityIds, customPropertyIds, startTime, endTime);


                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
        } catch (Exception e) {
            logger.error("influxdbStore 查询sum异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<Map<String, Object>>();
        }
        return result;
    }

    @MethodService(description = "first第一条值")
    public List<Map<String, Object>> first(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        Set<String> measurements = new HashSet<String>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {

            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "first", "current_value", entityIds, customPropertyIds, startTime, endTime);

                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
        } catch (Exception e) {
            logger.error("influxdbStore 查询first异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<Map<String, Object>>();
        }
        return result;
    }

    @MethodService(description = "middle中位数")
    public List<Map<String, Object>> middle(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

        Set<String> measurements = new HashSet<String>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {

            for (String measurement : measurements) {

                String sql = getAggregationSql(dbName, "", measurement, "median", "current_value", entityIds, customPropertyIds, startTime, endTime);

                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
        } catch (Exception e) {
            logger.error("influxdbStore 查询middle异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<Map<String, Object>>();
        }
        return result;
    }

    @MethodService(description = "last最后一条值")
    public List<Map<String, Object>> last(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

        Set<String> measurements = new HashSet<String>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {

            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "last", "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
        } catch (Exception e) {
            logger.error("influxdbStore 查询last异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<Map<String, Object>>();
        }
        return result;
    }

    @MethodService(description = "count计数值")
    public List<Map<String, Object>> count(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return countByMeasurement(rs, entityIds, customPropertyIds, startTime, endTime, null);
    }

    @MethodService(description = "discount去重计数值")
    public List<Map<String, Object>> discount(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {


        try {
            List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
            Set<String> measurements = new HashSet<String>();
            measurements.add("device_tag_value_int");
            measurements.add("device_tag_value_double");
            measurements.add("device_tag_value_string");
            measurements.add("device_tag_value_boolean");
            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "discount", "current_value", entityIds, customPropertyIds, startTime, endTime);

                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
            return result;
        } catch (Exception e) {
            logger.error("influxdbStore 查询discount异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<Map<String, Object>>();
        }
    }

    @MethodService(description = "去重值")
    public List<Map<String, Object>> distinct(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        Set<String> measurements = new HashSet<String>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {

            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "distinct", "current_value", entityIds, customPropertyIds, startTime, endTime);

                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
        } catch (Exception e) {
            logger.error("influxdbStore 查询distinct异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<Map<String, Object>>();
        }
        return result;
    }

    @MethodService(description = "state状态聚合值")
    public List<Map<String, Object>> state(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return aggStateByCondition(rs, entityIds, customPropertyIds, startTime, endTime, null);
    }

    @MethodService(description = "spread极差值")
    public List<Map<String, Object>> spread(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        Set<String> measurements = new HashSet<String>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {

            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "spread", "current_value", entityIds, customPropertyIds, startTime, endTime);

                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
        } catch (Exception e) {
            logger.error("influxdbStore 查询spread异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<Map<String, Object>>();
        }
        return result;
    }

    @MethodService(description = "variance方差")
    public List<Map<String, Object>> variance(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        Set<String> measurements = new HashSet<String>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");

        try {

            for (String measurement : measurements) {

                String sql = getAggregationSql(dbName, "", measurement, "variance", "current_value", entityIds, customPropertyIds, startTime, endTime);

                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
        } catch (Exception e) {
            logger.error("influxdbStore 查询variance异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<Map<String, Object>>();
        }
        return result;
    }

    @MethodService(description = "stddev标准差")
    public List<Map<String, Object>> stddev(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        Set<String> measurements = new HashSet<String>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {

            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "stddev", "current_value", entityIds, customPropertyIds, startTime, endTime);

                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
        } catch (Exception e) {
            logger.error("influxdbStore 查询stddev异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<Map<String, Object>>();
        }
        return result;
    }

    @MethodService(description = "相邻和")
    public List<Map<String, Object>> adjacentSum(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {

        return adjacentData(rs, AdjacentType.ADJACENT_SUM, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "相邻差")
    public List<Map<String, Object>> adjacentDiff(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {

        return adjacentData(rs, AdjacentType.ADJACENT_DIFF, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "相邻和")
    public List<Map<String, Object>> adjacentMulti(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {

        return adjacentData(rs, AdjacentType.ADJACENT_MULTI, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "相邻和")
    public List<Map<String, Object>> adjacentDiffRate(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {

        return adjacentData(rs, AdjacentType.ADJACENT_DIFF_RATE, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "查询历史工况，分页查询")
    public List<Map<String, Object>> searchDataPage(RecordSet rs, String measurement, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, Integer limit, Integer offset) {
        // 将设备id和属性id 合并
        List<String> finalCustomPropertyIds = new ArrayList<>();
        for (String entityId : entityIds) {
            for (String customPropertyId : customPropertyIds) {
                String finalCustomPropertyId = entityId + "_" + customPropertyId;
                finalCustomPropertyIds.add(finalCustomPropertyId);
            }
        }

        String sql = getQuerySql(measurement, finalCustomPropertyIds, startTime, endTime, limit, offset);
        List<Map<String, Object>> queryList = query(rs, sql);

        if (queryList == null || queryList.size() == 0) {
            return new ArrayList<Map<String, Object>>();
        }

        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

        for (Map<String, Object> item : queryList) {
            String customPropertyId = (String) item.get("custom_property_id");
            Map<String, Object> resultItem = new HashMap<String, Object>();
            resultItem.put("current_value", item.get("current_value"));
            int customPropertyIdIndex = customPropertyId.indexOf("_");
            resultItem.put("entity_id", customPropertyId.substring(0, customPropertyIdIndex));
            resultItem.put("custom_property_id", customPropertyId.substring(customPropertyIdIndex + 1));
            resultItem.put("time", DateUtil.utcStrToMillis(item.get("time").toString()));
            result.add(resultItem);
        }

        return result;
    }

    @MethodService(description = "相邻和、差、积、变化率，分页查询")
    public List<String> getAdjacentMeasurements(RecordSet rs) {
        List<String> measurements = new ArrayList<String>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        return measurements;
    }

    private List<Map<String, Object>> adjacentData(RecordSet rs, AdjacentType adjacentType, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        try {
            List<String> finalCustomPropertyIds = new ArrayList<>();
            for (String entityId : entityIds) {
                for (String customPropertyId : customPropertyIds) {
                    // The combined key is entityId + "_" + customPropertyId, for example "e1" and
                    // "p2" give "e1_p2". Results are split on "_" later, so an ID that itself
                    // contains "_" would be split at the wrong place.
                    String finalCustomPropertyId = entityId + "_" + customPropertyId;
                    finalCustomPropertyIds.add(finalCustomPropertyId);
                }
            }
            //数值类型属性所在的测量表
            Set<String> measurements =new HashSet<>();
            measurements.add("device_tag_value_int");
            measurements.add("device_tag_value_double");

            // The value before startTime seeds the adjacent calculation, so the first row of each
            // key in the window has a predecessor. A key with no earlier value gets null from the
            // map, and getAdjacent receives that null.
            Map<String,Double> preCustomPropertyIdValue = getInitLastData(rs,entityIds,customPropertyIds,startTime);
            List<Map<String, Object>> result = new ArrayList<>();
            // measurements is a HashSet, so the int and double tables are read in no fixed order.
            // Rows for the same key from the two tables are not merged into one time order.
            for (String measurement : measurements) {
                Integer limit=5000,offset=0;
                Boolean hasNext=true;
                while(hasNext){
                    String sql = getQuerySql(measurement, finalCustomPropertyIds, startTime, endTime,limit,offset);
                    //执行查询
                    List<Map<String, Object>> queryList = query(rs,sql);
                    if(queryList==null){
                        queryList=new ArrayList<>();
                    }
                    // A short page ends the loop. A page of exactly 5000 rows causes one more
                    // query, which comes back empty and then stops. For example 12000 rows are
                    // read at offsets 0, 5000 and 10000.
                    if(queryList.size()<limit){
                        hasNext=false;
                    }
                    for (Map<String, Object> item : queryList) {
                        String customPropertyId = (String) item.get("custom_property_id");
                        // current_value must be present and parse as a double. A null or
                        // non-numeric value throws, and the catch below drops every row already
                        // collected.
                        Double currentValue = Double.parseDouble(item.get("current_value").toString());
                        Map<String, Object> resultItem = new HashMap<>();
                        resultItem.put("value", AdjacentUtils.getAdjacent(adjacentType, preCustomPropertyIdValue.get(customPropertyId), currentValue));
                        // The key is split at its first underscore only. A key "e_1_p2" yields
                        // entity "e" and property "1_p2".
                        String[] customPropertyIdPart = customPropertyId.split("_", 2);
                        resultItem.put("entity_id", customPropertyIdPart[0]);
                        resultItem.put("custom_property_id", customPropertyIdPart[1]);
                        resultItem.put("time", DateUtil.utcStrToMillis(item.get("time").toString()));
                        result.add(resultItem);
                        // The current value becomes the predecessor of the next row with the same
                        // key. This only gives neighbouring pairs because the query orders by
                        // time, and it only holds within one measurement, since each measurement
                        // is read in full before the next.
                        preCustomPropertyIdValue.put(customPropertyId, currentValue);
                    }
                    offset+=limit;
                }

            }
            return result;
        } catch (Exception e) {
            logger.error("influxdbStore 查询{}异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", adjacentType.getFunctionName(), rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    @MethodService(description = "获取指定时间、物实体下的属性的last值，只查最近一个月")
    public Map getInitLastData(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime) {
        Map<String,Double> preCustomPropertyIdValue =new HashMap<>();
        //只查最近一个月
        Long beforeOneMonth = startTime - 30L * 24 * 60 * 60 * 1000;
        List<Map<String, Object>> lastData = last(rs, entityIds, customPropertyIds, beforeOneMonth, startTime);
        if(lastData!=null) {
            for (Map<String, Object> dataItem : lastData) {
                // Entries with a null value are skipped, so those keys stay absent from the map.
                if (dataItem.get("value") == null) {
                    continue;
                }
                // The key is built the same way as in adjacentData, so lookups there find these
                // values.
                String finalCustomPropertyId = dataItem.get("entity_id") + "_" + dataItem.get("custom_property_id");
                Double value = Double.parseDouble(dataItem.get("value").toString());
                preCustomPropertyIdValue.put(finalCustomPropertyId,value);
            }
        }
        return preCustomPropertyIdValue;
    }

    private String getQuerySql(String measurement, List<String> finalCustomPropertyIds, Long startTime, Long endTime,Integer limit,Integer offset) {
        String database = dbName;
        String retentionPolicy = "autogen";
        // The measurement is fully qualified as "db"."autogen"."measurement". dbName is static and
        // shared by every instance; it is null until something assigns it.
        String finalMeasurement = String.format("\"%s\".\"%s\".\"%s\"", database, retentionPolicy, measurement);
        //转义正则元字符和分隔符，按属性ID精确匹配
        String customPropertyIdsCondition = finalCustomPropertyIds.stream().map(customPropertyId -> "^" + customPropertyId.replaceAll("[\\\\^$.|?*+()\\[\\]{}/]", "\\\\$0") + "$").collect(Collectors.joining("|"));
        // The time range is half-open, start inclusive and end exclusive, with both bounds given
        // in milliseconds through the ms suffix.
        String whereSql = String.format("where custom_property_id=~/%s/ and time >= %sms and time < %sms", customPropertyIdsCondition, startTime, endTime);
        // LIMIT/OFFSET paging only stays stable because of the time ordering before it.
        String limitStr=String.format(" LIMIT %s OFFSET %s",limit,offset);
        String orderBy="order by time  ";
        return String.format("SELECT custom_property_id,current_value FROM %s %s %s %s", finalMeasurement, whereSql,orderBy,limitStr);
    }

    @MethodService(description = "maxByTime按时间间隔最大值")
    public List<Map<String, Object>> maxByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) {
        return aggregationByTime(rs,"max", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "minByTime按时间间隔最小值")
    public List<Map<String, Object>> minByTime(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Integer interval,Long startTime,Long endTime) {
        return aggregationByTime(rs,"min", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "sumByTime按时间间隔求和值")
    public List<Map<String, Object>> sumByTime(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Integer interval,Long startTime,Long endTime) {
        return aggregationByTime(rs,"sum", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "avgByTime按时间间隔求和值")
    public List<Map<String, Object>> avgByTime(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Integer interval,Long startTime,Long endTime) {
        // The average is passed on as "mean", the name of the InfluxDB function.
        return aggregationByTime(rs,"mean", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "firstByTime按时间间隔第一条值")
    public List<Map<String, Object>> firstByTime(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Integer interval,Long startTime,Long endTime) {
        return aggregationByTime(rs,"first", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "middleByTime按时间间隔中位数")
    public List<Map<String, Object>> middleByTime(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Integer interval,Long startTime,Long endTime) {
        // The median is passed on as "median".
        return aggregationByTime(rs,"median", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "lastByTime按时间间隔最后一条值")
    public List<Map<String, Object>> lastByTime(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Integer interval,Long startTime,Long endTime) {
        return aggregationByTime(rs,"last", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "countByTime按时间间隔计数值")
    public List<Map<String, Object>> countByTime(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Integer interval,Long startTime,Long endTime) {
        return aggregationByTime(rs,"count", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "spreadByTime按时间间隔极差值")
    public List<Map<String, Object>> spreadByTime(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Integer interval,Long startTime,Long endTime) {
        return aggregationByTime(rs,"spread", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "discountByTime按时间间隔去重计数值")
    public List<Map<String, Object>> discountByTime(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Integer interval,Long startTime,Long endTime) {
        return aggregationByTime(rs,"discount", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "varianceByTime按时间间隔方差值")
    public List<Map<String, Object>> varianceByTime(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Integer interval,Long startTime,Long endTime) {
        return aggregationByTime(rs,"variance", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "standardByTime按时间间隔标准差值")
    public List<Map<String, Object>> standardByTime(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Integer interval,Long startTime,Long endTime) {
        return aggregationByTime(rs,"stddev", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "searchTimeList查询条件滤波范围")
    public List<Map<String, Object>> searchTimeList(RecordSet rs, List<String> entityIds, String condition, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<>();
        // A blank condition returns an empty list before anything is parsed or queried.
        if(StringUtils.isBlank(condition)) {
            return result;
        }
        Filter filter = Filter.parse(condition);
        //解析所有条件中的属性
        List<String> propertyIds = FilterUtils.getAllConditionFields(filter);
        List<Map<String, Object>> propertyStateList = new ArrayList<>();
        try {
            //当前时间的 上一时间的最近状态（state）
            List<Map<String, Object>> lastPropertyData = (List) rs.call("last", entityIds, propertyIds, 0L, startTime);
            if(lastPropertyData!=null && lastPropertyData.size()>0) {
                for (Map<String, Object> propertyItem : lastPropertyData) {
                    //为了不和 下一个status的时间冲突，自动减去1 个毫秒
                    propertyItem.put("time", startTime - 1L);
                }
                propertyStateList.addAll(lastPropertyData);
            }
            //获取当前时间之后的 状态（state）
            List<Map<String, Object>> statePropertyData = (List) rs.call("state", entityIds, propertyIds, startTime, endTime);
            if(statePropertyData!=null && statePropertyData.size()>0) {
                for (Map<String, Object> propertyItem : statePropertyData) {
                    Object time = propertyItem.get("time");
                    propertyItem.put("time", time);
                }
                propertyStateList.addAll(statePropertyData);
            }
        } catch (Exception e) {
            // The exception itself is not logged here, only the inputs.
            logger.error("条件滤波异常, 实体id:{}, 条件：{}, 开始时间:{}, 结束时间:{}", entityIds, condition, startTime, endTime);
            return new ArrayList<>();
        }
        // When there is no state at all, evaluating the condition is skipped and an empty list is
        // returned.
        if(propertyStateList.size()==0) {
            return new ArrayList<>();
        }
        // The timeList returned here is used without a null check. A null result would throw on
        // size().
        List<Map<String, Object>> timeList = (List<Map<String, Object>>) rs.getMeta().get("iiot_poland").call("parsePolandList", condition, propertyStateList, endTime);
        //有开始时间但没有结束时间的区间，以传过来的结束时间补齐
        if(timeList.size()>0 ) {
            for (Map<String, Object> timeItem : timeList) {
                // An interval still open at the end of the data is closed at endTime, so every
                // returned interval with a start also has an end.
                if(timeItem.get("start_time")!=null && timeItem.get("end_time")==null) {
                    timeItem.put("end_time", endTime);
                }
            }
        }
        return timeList;
    }

    @MethodService(description = "maxByTimeList查询条件滤波最大值")
    public List<Map<String, Object>> maxByTimeList(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Long startTime,Long endTime,List<Map<String, Object>> timeList) {
        return aggByTimeList(rs,"max", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @MethodService(description = "minByTimeList查询条件滤波最小值")
    public List<Map<String, Object>> minByTimeList(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Long startTime,Long endTime,List<Map<String, Object>> timeList) {
        return aggByTimeList(rs,"min", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @MethodService(description = "sumByTimeList查询条件滤波求和值")
    public List<Map<String, Object>> sumByTimeList(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Long startTime,Long endTime,List<Map<String, Object>> timeList) {
        return aggByTimeList(rs,"sum", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @MethodService(description = "avgByTimeList查询条件滤波平均值")
    public List<Map<String, Object>> avgByTimeList(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Long startTime,Long endTime,List<Map<String, Object>> timeList) {
        return aggByTimeList(rs,"mean", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @MethodService(description = "firstByTimeList查询条件滤波首条值")
    public List<Map<String, Object>> firstByTimeList(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Long startTime,Long endTime,List<Map<String, Object>> timeList) {
        return aggByTimeList(rs,"first", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @MethodService(description = "lastByTimeList查询条件滤波最后一条值")
    public List<Map<String, Object>> lastByTimeList(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Long startTime,Long endTime,List<Map<String, Object>> timeList) {
        return aggByTimeList(rs,"last", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @MethodService(description = "spreadByTimeList查询条件滤波极差值")
    public List<Map<String, Object>> spreadByTimeList(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Long startTime,Long endTime,List<Map<String, Object>> timeList) {
        return aggByTimeList(rs,"spread", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @MethodService(description = "middleByTimeList查询条件滤波极中位数值")
    public List<Map<String, Object>> middleByTimeList(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Long startTime,Long endTime,List<Map<String, Object>> timeList) {
        // An empty or null interval list short-circuits to an empty result without calling
        // aggByTimeList. The same guard applies to count, discount and state.
        if(timeList==null || timeList.size()==0) {
            return new ArrayList<>();
        }
        return aggByTimeList(rs,"median", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @MethodService(description = "countByTimeList查询条件滤波极计数值")
    public List<Map<String, Object>> countByTimeList(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Long startTime,Long endTime,List<Map<String, Object>> timeList) {
        if(timeList==null || timeList.size()==0) {
            return new ArrayList<>();
        }
        return aggByTimeList(rs,"count", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @MethodService(description = "discountByTimeList查询条件滤波极去重计数值")
    public List<Map<String, Object>> discountByTimeList(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Long startTime,Long endTime,List<Map<String, Object>> timeList) {
        if(timeList==null || timeList.size()==0) {
            return new ArrayList<>();
        }
        return aggByTimeList(rs,"discount", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @MethodService(description = "varianceByTimeList查询条件滤波极方差值")
    public List<Map<String, Object>> varianceByTimeList(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Long startTime,Long endTime,List<Map<String, Object>> timeList) {
        return aggByTimeList(rs,"variance", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @MethodService(description = "stddevByTimeList查询条件滤波极标准差值")
    public List<Map<String, Object>> stddevByTimeList(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Long startTime,Long endTime,List<Map<String, Object>> timeList) {
        return aggByTimeList(rs,"stddev", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @MethodService(description = "stateByTimeList查询条件滤波极状态聚合值")
    public List<Map<String, Object>> stateByTimeList(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Long startTime,Long endTime,List<Map<String, Object>> timeList) {
        if(timeList == null || timeList.size()==0) {
            return new ArrayList<>();
        }
        // A failure during state aggregation is logged and returned as an empty list rather than
        // passed on to the caller.
        try {
            return aggStateByCondition(rs, entityIds, customPropertyIds, startTime, endTime, timeList);
        } catch (Exception e) {
            logger.error("influxdbStore 查询stateByTimeList异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    @MethodService(description = "adjacentSumByTimeList查询条件滤波极 相邻和值")
    public List<Map<String, Object>> adjacentSumByTimeList(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Long startTime,Long endTime,List<Map<String, Object>> entityIdTimeList){
        return aggAdjacentByTimeList(rs,AdjacentType.ADJACENT_SUM, entityIds, customPropertyIds, startTime, endTime, entityIdTimeList);
    }

    @MethodService(description = "adjacentDiffByTimeList查询条件滤波极 相邻差值")
    public List<Map<String, Object>> adjacentDiffByTimeList(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Long startTime,Long endTime,List<Map<String, Object>> entityIdTimeList){
        return aggAdjacentByTimeList(rs,AdjacentType.ADJACENT_DIFF, entityIds, customPropertyIds, startTime, endTime, entityIdTimeList);
    }

    @MethodService(description = "adjacentMultiByTimeList查询条件滤波极 相邻差值")
    public List<Map<String, Object>> adjacentMultiByTimeList(RecordSet rs, List<String> entityIds,
                                                        List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> entityIdTimeList) {
        return aggAdjacentByTimeList(rs, AdjacentType.ADJACENT_MULTI, entityIds, customPropertyIds, startTime, endTime, entityIdTimeList);
    }

    @MethodService(description = "adjacentDiffRateByTimeList查询条件滤波极 相邻变化率值")
    public List<Map<String, Object>> adjacentDiffRateByTimeList(RecordSet rs, List<String> entityIds,
                                                                List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> entityIdTimeList) {
        return aggAdjacentByTimeList(rs, AdjacentType.ADJACENT_DIFF_RATE, entityIds, customPropertyIds, startTime, endTime, entityIdTimeList);
    }

    private List<Map<String, Object>> aggByTimeList(RecordSet rs, String function, List<String> entityIds,
                                                    List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        // With a null or empty timeList, this returns an empty list before any client or query is
        // created.
        if (timeList == null || timeList.size() == 0) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        // Only first, last, count and discount can work on string and boolean series. The other
        // functions query just the int and double measurements.
        if ("first".equals(function) || "last".equals(function) || "count".equals(function) || "discount".equals(function)) {
            measurements.add("device_tag_value_string");
            measurements.add("device_tag_value_boolean");
        }
        List<String> entityIdCustomPropertyIdCondition = this.getFluxConditionByTimeList(entityIds, customPropertyIds, timeList);
        InfluxDBClient client = null;
        String query = null;
        try {
            // A new v1-compatible client is opened for each call and closed in finally, including
            // when the query fails.
            client = InfluxDBClientFactory.createV1(dbUrl, dbUsername, StringUtils.defaultString(dbPassword).toCharArray(), dbName, "autogen");
            List<String> measurementFilterList = new ArrayList<>();
            for (String measurement : measurements) {
                String measurementFilter = String.format("r._measurement ==\"%s\"", measurement);
                measurementFilterList.add(measurementFilter);
            }
            String filterMeasurement = String.join(" or ", measurementFilterList);
            String filterCustomPropertyId = String.join(" or ", entityIdCustomPropertyIdCondition);
            String methodFunction = String.format("|> %s()", function);
            // "discount" is not a Flux function. It is handled as a count of distinct values.
            if ("discount".equals(function)) {
                methodFunction = "|> distinct() |> count()";
            }
            query = String.format("from(bucket: \"%s/%s\") "
                            + "|> range(start: %s, stop: %s) "
                            + "|> filter(fn:(r) => (%s) and (%s) and r._field==\"current_value\") "
                            + "|> group(columns: [\"custom_property_id\"]) %s  ",
                    dbName,
                    "autogen",
                    startTime / 1000,
                    endTime / 1000,
                    filterMeasurement,
                    filterCustomPropertyId,
                    methodFunction
            );
            List<FluxTable> tables = client.getQueryApi().query(query);
            // Parsing is delegated to the iiot_influxdb_flux model's parseFluxAgg. On any
            // exception the method returns the empty list it started with.
            result = (List<Map<String, Object>>) rs.getMeta().get("iiot_influxdb_flux").call("parseFluxAgg", tables, startTime);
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
        return result;
    }

    private List<Map<String, Object>> aggregationByTime(RecordSet rs, String method, Integer interval, List<String> entityIds,
                                                        List<String> customPropertyIds, Long startTime, Long endTime) {
        try {
            List<Map<String, Object>> result = new ArrayList<>();
            Set<String> measurements = new HashSet<>();
            measurements.add("device_tag_value_int");
            measurements.add("device_tag_value_double");
            // These are the same four methods that get string and boolean measurements in
            // aggByTimeList.
            List<String> otherMethod = Arrays.asList("count", "discount", "first", "last");
            if (otherMethod.contains(method)) {
                measurements.add("device_tag_value_string");
                measurements.add("device_tag_value_boolean");
            }

            StringBuilder sbPid = new StringBuilder();
            for(String entityId:entityIds){
                for(String customPropertyId:customPropertyIds){
                    // Each entity_property pair becomes an anchored, escaped alternative, such as
                    // ^e1_p2$|^e1_p3$. The trailing "|" is trimmed off below.
                    sbPid.append("^").append(escapeRegex(entityId)).append("_").append(escapeRegex(customPropertyId)).append("$").append("|");
                }
            }
            // If entityIds or customPropertyIds is empty, this setLength(-1) throws. Here the
            // catch returns an empty list, but in countByMeasurement the exception reaches the
            // caller.
            sbPid.setLength(sbPid.length()-1);
            // discount, variance and stddev are built as getAggregationSql builds them
            String methodField=getMethodField(method, "current_value");
            for (String measurement : measurements) {
                String finalMeasurement = this.getFinalMeasurement(dbName, "", measurement);
                // Time bounds are millisecond literals, with a start that includes its value and
                // an end that excludes it. Only points with qs of 'good' or '1' are counted.
                // Bucket boundaries follow the Asia/Shanghai timezone.
                String sql =  String.format("select %s as value from %s where custom_property_id =~/%s/ and " +
                                "(qs='good' or qs=1) and time >= %sms and time < %sms group by time(%ss),custom_property_id TZ('Asia/Shanghai')",
                        methodField, finalMeasurement,
                        sbPid,startTime, endTime, interval);
                List<Map<String, Object>> temps = this.queryGroupBy(sql);
                if(CollectionUtils.isEmpty(temps)){
                    continue;
                }
                for(Map<String, Object> groupMap:temps) {
                    List<Map<String, Object>> valueMap = (List<Map<String, Object>>) groupMap.get("values");
                    if(valueMap==null || valueMap.size()==0){
                        continue;
                    }
                    Map tagMap=(Map) groupMap.get("tags");
                    for(Map<String, Object> valueItem:valueMap) {
                        Map<String, Object> tempMap = new HashMap<>();
                        // Each output row copies the group's tags, such as custom_property_id, and
                        // adds one bucket's time and value.
                        tempMap.putAll(tagMap);
                        tempMap.put("time", DateUtil.formatHistoryTz((String) valueItem.get("time")));
                        tempMap.put("value", valueItem.get("value"));
                        result.add(tempMap);
                    }
                }
            }
            return result;
        } catch (Exception e) {
            logger.error("influxdbStore查询 id：:{}, 实体id:{},属性id:{}, 开始时间:{}, 结束时间:{}", rs.getIds(), entityIds, customPropertyIds, startTime, endTime);
        }
        return new ArrayList<>();
    }
    private List<Map<String, Object>> countByMeasurement(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                                         Long startTime, Long endTime, String measurement) {
        StringBuilder sbPid = new StringBuilder();
        for(String entityId:entityIds){
            for(String customPropertyId:customPropertyIds){
                sbPid.append("^").append(escapeRegex(entityId)).append("_").append(escapeRegex(customPropertyId)).append("$").append("|");
            }
        }
        sbPid.setLength(sbPid.length()-1);
        String customPropertyIdCondition=String.format("custom_property_id=~/%s/",sbPid);
        return aggCountByCondition(rs, startTime, endTime, customPropertyIdCondition, measurement);
    }

    private List<Map<String, Object>> aggCountByCondition(RecordSet rs, Long startTime, Long endTime,
                                                          String customPropertyIdCondition) {
        return aggCountByCondition(rs, startTime, endTime, customPropertyIdCondition, null);
    }

    private List<Map<String, Object>> aggCountByCondition(RecordSet rs, Long startTime, Long endTime,
                                                          String customPropertyIdCondition, String measurement) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        // A blank measurement means all four value measurements are counted.
        if (StringUtils.isNotBlank(measurement)) {
            measurements.add(measurement);
        } else {
            measurements.add("device_tag_value_string");
            measurements.add("device_tag_value_boolean");
            measurements.add("device_tag_value_int");
            measurements.add("device_tag_value_double");
        }
        for (String measurementItem : measurements) {
            String finalMeasurement = this.getFinalMeasurement(dbName, "", measurementItem);
            String sql = String.format("select count(ts) as value from %s where %s  and " +
                            "(qs='good' or qs=1) and time >= %sms and time < %sms group by custom_property_id",
                    finalMeasurement, customPropertyIdCondition,
                    startTime, endTime);
            List<Map<String, Object>> temps = this.queryGroupBy(sql);
            if(CollectionUtils.isEmpty(temps)){
                continue;
            }
            // Results from each measurement are appended to the same list, so a property stored in
            // several measurements can appear more than once.
            installAggregationResult(temps, result, startTime);
        }
        return result;
    }

    private List<Map<String, Object>> aggDisCountByCondition(RecordSet rs, Long startTime, Long endTime,
                                                             String customPropertyIdCondition) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        for (String measurement : measurements) {
            String sql = String.format("select custom_property_id,count(current_value) as procount from (select distinct current_value,custom_property_id  from %s where %s and " +
                            "(qs='good' or qs=1) and time >= %sms  and time < %sms) group by custom_property_id",
                    measurement,
                    customPropertyIdCondition, startTime, endTime);
            // This query uses rs.call("query") with the raw measurement name, unlike the methods
            // above, which go through getFinalMeasurement and queryGroupBy.
            List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", sql);
            if(CollectionUtils.isEmpty(temps)){
                continue;
            }
            for(Map<String,Object> temp:temps){
                String tempStr=(String) temp.get("custom_property_id");
                // The id is split at the first underscore only. Anything after it, including
                // further underscores, becomes the custom property id. An id with no underscore
                // would throw here.
                String[] parts = tempStr.split("_",2);
                String entityId=parts[0];
                String customPropertyId=parts[1];
                Object procount=temp.get("procount");
                Map<String,Object> map=new HashMap<>();
                map.put("entity_id",entityId);
                map.put("custom_property_id",customPropertyId);
                map.put("value",procount);
                // Every row is stamped with startTime rather than a bucket time.
                map.put("time",startTime);
                result.add(map);
            }
        }
        return result;
    }

    private List<Map<String, Object>> aggStateByCondition(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                                          Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        List<Map<String, Object>> result = new ArrayList<>();
        // State queries only cover entity/property pairs that distinct() returned values for. When
        // it returns nothing, the result is an empty list and no InfluxDB client is opened.
        List<Map<String, Object>> distinctResult = distinct(rs, entityIds, customPropertyIds, startTime, endTime);
        if (distinctResult == null || distinctResult.size() == 0) {
            return new ArrayList<>();
        }
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        List<String> measurementList = new ArrayList<>();
        for (String measurement : measurements) {
            measurementList.add(String.format("r._measurement ==\"%s\"", measurement));
        }
        String measurementFilter = String.join(" or ", measurementList);
        InfluxDBClient client = null;
        String sql = null;
        try {
            client = InfluxDBClientFactory.createV1(dbUrl, dbUsername, StringUtils.defaultString(dbPassword).toCharArray(), dbName, "autogen");
            List<String> customPropertyIdList = new ArrayList<>();
            StringBuilder stateCountBuilder = new StringBuilder();
            List<String> countColList = new ArrayList<>();
            //查询一个实体属性的所有状态
            Map<String, List<Map<String, Object>>> entityIdPropertyIdStatusMap = distinctResult.stream()
                    .collect(Collectors.groupingBy(map -> map.get("entity_id") + "_" + map.get("custom_property_id")));
            // Each batch holds at most 30 stateCount columns, so one Flux query carries at most 30
            // stateCount steps and a final filter with at most 30 alternatives. Raising this makes
            // each query longer; lowering it means more queries per call.
            int partCount = 30;
            List<Map<String, Object>> colPartList = new ArrayList<>();
            for (String entityId : entityIds) {
                for (String customPropertyId : customPropertyIds) {
                    String entityIdCustomPropertyId = entityId + "_" + customPropertyId;
                    if (!entityIdPropertyIdStatusMap.containsKey(entityIdCustomPropertyId)) {
                        continue;
                    }
                    // Key and value text is escaped before it is put into a Flux string literal.
                    String customPropertyIdCondition = String.format("r.custom_property_id ==\"%s\"", escapeFlux(entityIdCustomPropertyId));
                    customPropertyIdList.add(customPropertyIdCondition);
                    List<Map<String, Object>> statusList = entityIdPropertyIdStatusMap.get(entityIdCustomPropertyId);
                    for (Map<String, Object> statusMap : statusList) {
                        Object value = statusMap.get("value");
                        String rValue = null;
                        if (value instanceof String) {
                            rValue = String.format("\"%s\"", escapeFlux((String) value));
                        } else {
                            // Anything that is not a String goes into the Flux predicate unquoted
                            // through toString(). A null "value" would throw here, and the catch
                            // below would then drop every batch.
                            rValue = value.toString();
                        }
                        // The column name joins the entity_property key and the formatted state
                        // value, with dots turned into underscores. For example, "e1_p2" with
                        // value 1.5 gives "col_e1_p2_1_5". A string value keeps its quotes inside
                        // the name.
                        String countCol = ("col_" + entityIdCustomPropertyId + "_" + rValue).replace(".", "_");
                        stateCountBuilder.append("|> stateCount(fn:(r) => r._field==\"current_value\" and r."
                                + "custom_property_id == \"" + escapeFlux(entityIdCustomPropertyId) + "\" and r._value==" + rValue + ",column: \"" + escapeFlux(countCol) + "\") ");
                        // The final filter keeps only rows where one of this batch's stateCount
                        // columns equals 1. That selects the first row of each run of a given
                        // state.
                        countColList.add(String.format("r[\"%s\"]==1", escapeFlux(countCol)));
                        if (countColList.size() >= partCount) {
                            Map<String, Object> partData = new HashMap<>();
                            List<String> customPropertyIdPart = new ArrayList<>();
                            customPropertyIdPart.addAll(customPropertyIdList);
                            partData.put("customPropertyId", customPropertyIdPart);
                            partData.put("stateCountBuilder", stateCountBuilder.toString());
                            List<String> countColListPart = new ArrayList<>();
                            countColListPart.addAll(countColList);
                            partData.put("countColList", countColListPart);
                            //转为下一次分批使用
                            customPropertyIdList.clear();
                            // The property that filled the batch starts the next batch's filter
                            // too. Its remaining states still have to match r.custom_property_id,
                            // even though the entries already emitted went into the batch just
                            // closed.
                            customPropertyIdList.add(customPropertyIdCondition);
                            countColList.clear();
                            stateCountBuilder = new StringBuilder();
                            colPartList.add(partData);
                        }
                    }
                }
            }
            if (countColList.size() > 0) {
                Map<String, Object> partData = new HashMap<>();
                List<String> customPropertyIdPart = new ArrayList<>();
                customPropertyIdPart.addAll(customPropertyIdList);
                partData.put("customPropertyId", customPropertyIdPart);
                partData.put("stateCountBuilder", stateCountBuilder.toString());
                List<String> countColListPart = new ArrayList<>();
                countColListPart.addAll(countColList);
                partData.put("countColList", countColListPart);
                customPropertyIdList.clear();
                countColList.clear();
                colPartList.add(partData);
            }
            for (Map<String, Object> partData : colPartList) {
                List<String> customPropertyIdPart = (List<String>) partData.get("customPropertyId");
                String stateCountBuilderPart = (String) partData.get("stateCountBuilder");
                List<String> countColListPart = (List<String>) partData.get("countColList");
                String countColFilter = String.join(" or ", countColListPart);
                String filterCustomPropertyId = String.join(" or ", customPropertyIdPart);
                String filterTimeList = "";
                // When timeList is given, each batch's filter is also narrowed by the per-entity
                // time conditions from getFluxConditionByTimeList. That condition is built again
                // for every batch, from the full entity and property lists.
                if (timeList != null && timeList.size() > 0) {
                    List<String> entityIdCustomPropertyIdCondition = this.getFluxConditionByTimeList(entityIds, customPropertyIds, timeList);
                    //各个时间段设计的实体属性
                    String filterCustomPropertyIdTime = String.join(" or ", entityIdCustomPropertyIdCondition);
                    filterTimeList = String.format("and (%s) ", filterCustomPropertyIdTime);
                }
                sql = String.format("from(bucket: \"%s/%s\") "
                                + "|> range(start: %s, stop: %s) "
                                + "|> filter(fn:(r) => (%s) and (%s) %s and r._field==\"current_value\") "
                                + "%s "
                                + "|> filter(fn:(r)=>(%s)) ",
                        dbName,
                        "autogen",
                        startTime / 1000,
                        endTime / 1000,
                        measurementFilter,
                        filterCustomPropertyId,
                        filterTimeList,
                        stateCountBuilderPart,
                        countColFilter
                );
                List<FluxTable> tables = client.getQueryApi().query(sql);
                // Each batch's tables are parsed on their own with endTime, and the non-empty
                // results are appended in batch order.
                List<Map<String, Object>> partResult = this.getStateResultByFlux(tables, endTime);
                if (partResult.size() > 0) {
                    result.addAll(partResult);
                }
            }
        } catch (Exception e) {
            logger.error("influxdb服务，state查询异常, entityIds:{}, customPropertyIds:{}, startTime:{}, endTime:{}, sql:{}", entityIds, customPropertyIds, startTime, endTime, sql, e);
        } finally {
            if (client != null) {
                try {
                    client.close();
                } catch (Exception e) {
                    logger.error("influxdb服务，state函数的client关闭异常", e);
                }
            }
        }
        return result;
    }

    private static String escapeRegex(String value) {
        StringBuilder sb = new StringBuilder();
        // String.valueOf makes a null value into the text "null" instead of throwing.
        for (char c : String.valueOf(value).toCharArray()) {
            // Regex metacharacters, and "/" (which ends an InfluxQL regex literal), get a
            // backslash in front, so ids match literally.
            if ("\\.+*?()|[]{}^$/".indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static String escapeFlux(String value) {
        // The backslash is escaped first, so the backslashes added for quotes and "${" are not
        // doubled. "${" is escaped so Flux does not read it as string interpolation.
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"").replace("${", "\\${");
    }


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
                Object timeObj = temp.get("time");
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
                        // The key is split at its first underscore only, so a custom property id
                        // that contains "_" is kept whole.
                        String[] entityIdCustomPropertyIdPart = entityIdCustomPropertyId.split("_", 2);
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

    /*********************************************库表方法start************************************/
    /**
     * 查询数据库表结构
     * @param rs
     * @param dbConfigId
     * @return
     */
    @MethodService(name = "getSchema", description = "查询某表表结构")
    public Map<String, Object> getSchema(RecordSet rs, String dbConfigId, String database, String tableName) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(Filter.equal("id", dbConfigId), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        InfluxDB influxDB = null;
        try {
            List<Map<String, Object>> rowList = new ArrayList<>();
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            influxDB = createConnection(dbConfigMap);
            // 0.查询tag
            String tagSQL = String.format("SHOW TAG KEYS FROM %s", quoteIdentifier(tableName));
            QueryResult tagResults = influxDB.query(new Query(tagSQL, database));
            QueryResult.Result tagResult = tagResults.getResults().get(0);
            if(tagResult.getSeries() != null && tagResult.getSeries().size() != 0){
                QueryResult.Series series = tagResult.getSeries().get(0);
                List<String> columns = series.getColumns();
                List<List<Object>> values = series.getValues();
                for (List<Object> value : values) {
                    Map<String, Object> row = new HashMap<>();
                    for (String column : columns) {
                        int index = columns.indexOf(column);
                        Object v = value.get(index);
                        row.put(column, v);
                        row.put("tagType","string");
                    }
                    rowList.add(row);
                }
            }
            // 1. 查询字段
            String fieldSQL = String.format("SHOW FIELD KEYS FROM %s", quoteIdentifier(tableName));
            QueryResult fieldResults = influxDB.query(new Query(fieldSQL, database));
            QueryResult.Result fieldResult = fieldResults.getResults().get(0);
            if(fieldResult.getSeries() != null && fieldResult.getSeries().size() != 0){
                QueryResult.Series series = fieldResult.getSeries().get(0);
                List<String> columns = series.getColumns();
                List<List<Object>> values = series.getValues();
                for (List<Object> value : values) {
                    Map<String, Object> row = new HashMap<>();
                    for (String column : columns) {
                        int index = columns.indexOf(column);
                        Object v = value.get(index);
                        row.put(column,v);
                    }
                    rowList.add(row);
                }
            }

            // 结果赋值
            Map<String, Object> result = new HashMap<>();
            result.put("data", toSchema(rowList));
            result.put("fields", getSchemaFieldsMap());
            result.put("columns", getSchemaColumnsMap());
            return result;
        } catch (Exception e) {
            throw new AppException("查询某表表结构失败，详情：" + e.getMessage(), e);
        } finally {
            if (!Objects.isNull(influxDB)) {
                influxDB.close();
            }
        }
    }

    /**
     * 将标识符加双引号并转义
     * @param identifier
     * @return
     */
    private static String quoteIdentifier(String identifier) {
        String value = String.valueOf(identifier);
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * 查询数据转换为表结构
     * @param rowList
     */
    private List<Map<String, Object>> toSchema(List<Map<String, Object>> rowList){
        List<Map<String,Object>> result = new ArrayList<>();
        for (Map<String, Object> row : rowList) {
            Map<String,Object> map = new HashMap<>();
            for (Map.Entry<String, Object> entry : row.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // 赋值
                if("tagKey".equals(key) || "fieldKey".equals(key)){
                    map.put("COLUMN_NAME",value);
                }
                if("tagType".equals(key) || "fieldType".equals(key)){
                    map.put("DATA_TYPE",value);
                }
            }
            // 缺失字段默认值
            map.put("IS_NULLABLE","");
            map.put("CHARACTER_MAXIMUM_LENGTH","");
            map.put("COLUMN_KEY","");
            map.put("COLUMN_COMMENT","");
            result.add(map);
        }
        return result;
    }
    /**
     * 获取SchemaColumns格式数据
     * @return
     */
    private List<Map<String, Object>> getSchemaColumnsMap(){
        Map<String, Object> columnMap = getColumns();
        List<Map<String, Object>> columnsMapList = new ArrayList<>();
        for (Map.Entry<String, Object> column : columnMap.entrySet()) {
            Map<String, Object> map = new HashMap<>();
            map.put("displayName", column.getValue());
            map.put("name", column.getKey());
            map.put("custom", "true");
            map.put("minWidth","120");
            columnsMapList.add(map);
        }
        return columnsMapList;
    }

    /**
     * 获取SchemaFields格式数据
     * @return
     */
    private Map<String, Object> getSchemaFieldsMap(){
        Map<String, Object> result = new HashMap<>();
        String appName = "iiot_influxdb";
        Map<String, Object> columnMap = getColumns();
        for (Map.Entry<String, Object> column : columnMap.entrySet()) {
            Map<String, Object> propertyMap = new HashMap<>();
            propertyMap.put("appName", appName);
            propertyMap.put("attrs", new HashMap<>());
            propertyMap.put("dataType", "String");
            propertyMap.put("display", true);
            propertyMap.put("displayName", column.getValue());
            propertyMap.put("id", String.format("%s.%s@Property", appName, column.getKey()));
            propertyMap.put("maxValue", 240);
            propertyMap.put("metaType", "Property");
            propertyMap.put("modelName", "iiot_data_query");
            propertyMap.put("modelType", "iiot_data_query");
            propertyMap.put("name", column.getKey());
            propertyMap.put("readonly", false);
            propertyMap.put("required", false);
            result.put(column.getKey(), propertyMap);
        }
        return result;
    }

    /**
     * 获取字段，手动新建固定的字段
     * @return
     */
    private static Map<String, Object> getColumns() {
        Map<String, Object> columnMap = new LinkedHashMap<>();
        columnMap.put("COLUMN_NAME", "字段名称");
        columnMap.put("COLUMN_COMMENT", "字段描述");
        columnMap.put("DATA_TYPE", "字段类型");
        columnMap.put("CHARACTER_MAXIMUM_LENGTH", "字段长度");
        columnMap.put("IS_NULLABLE", "是否可为空");
        columnMap.put("COLUMN_KEY", "是否主键");
        return columnMap;
    }

    /**
     * 查询数据库表数据预览（全字段）
     * @param rs
     * @param dbConfigId
     * @param tableName
     * @return
     */
    @MethodService(name = "preview", description = "预览某表数据")
    public List<Map<String, Object>> preview(RecordSet rs, String dbConfigId, String database, String tableName, int limit, int offset) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(Filter.equal("id", dbConfigId), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }

        InfluxDB influxDB = null;
        try {
            List<Map<String, Object>> rowList = new ArrayList<>();
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            influxDB = createConnection(dbConfigMap);
            String previewSQL = String.format("SELECT * FROM %s.%s.%s LIMIT %d OFFSET %d", quoteIdentifier(database), quoteIdentifier("autogen"), quoteIdentifier(tableName), limit, offset);
            QueryResult results = influxDB.query(new Query(previewSQL, database));
            QueryResult.Result oneResult = results.getResults().get(0);

            if(oneResult.getSeries() != null && oneResult.getSeries().size() != 0){
                QueryResult.Series series = oneResult.getSeries().get(0);
                List<String> columns = series.getColumns();
                List<List<Object>> values = series.getValues();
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
            return rowList;
        } catch (Exception e) {
            throw new AppException("预览某表数据失败，详情：" + e.getMessage(), e);
        } finally {
            if (!Objects.isNull(influxDB)) {
                influxDB.close();
            }
        }
    }

    /**
     * 查询数据库表数据预览总数
     * @param rs
     * @param dbConfigId
     * @return
     */
    @MethodService(name = "previewCount", description = "预览某表数据总数")
    public Long previewCount(RecordSet rs, String dbConfigId, String database, String tableName) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(Filter.equal("id", dbConfigId), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }

        InfluxDB influxDB = null;
        try {
            List<Map<String, Object>> rowList = new ArrayList<>();
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            influxDB = createConnection(dbConfigMap);
            String previewSQL = String.format("SELECT count(*) FROM %s.%s.%s", quoteIdentifier(database), quoteIdentifier("autogen"), quoteIdentifier(tableName));
            QueryResult results = influxDB.query(new Query(previewSQL, database));
            QueryResult.Result oneResult = results.getResults().get(0);

            if(oneResult.getSeries() != null && oneResult.getSeries().size() != 0){
                QueryResult.Series series = oneResult.getSeries().get(0);
                List<String> columns = series.getColumns();
                List<List<Object>> values = series.getValues();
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
            // 获取count字段结果
            String countKey = null;
            if(CollectionUtils.isNotEmpty(rowList)){
                Set<String> keys = rowList.get(0).keySet();
                countKey = keys.stream().filter(key -> !"time".equals(key)).findFirst().orElse(null);
            }
            return StringUtils.isNotBlank(countKey) ? MapUtils.getLongValue(rowList.get(0), countKey,0L) : 0L;
        } catch (Exception e) {
            throw new AppException("预览某表数据总数失败，详情：" + e.getMessage(), e);
        } finally {
            if (!Objects.isNull(influxDB)) {
                influxDB.close();
            }
        }
    }

    /**
     * 自定义SQL查询数据库数据预览（全字段）
     * @param rs
     * @param dbConfigId
     * @param sql
     * @param limit
     * @param offset
     * @return
     */
    @MethodService(name = "customQuery", description = "自定义SQL查询数据")
    public List<Map<String, Object>> customQuery(RecordSet rs,String dbConfigId, String database, String sql, Integer limit, Integer offset) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(Filter.equal("id", dbConfigId), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        if(StringUtils.isBlank(sql)){
            throw new AppException("查询SQL不能为空");
        }
        if(Objects.isNull(limit) || limit <= 0){
            limit = 1000;
        }
        if(Objects.isNull(offset) || offset <= 0){
            offset = 0;
        }
        InfluxDB influxDB = null;
        try {
            sql = sql.replaceAll(";", "");
            List<Map<String, Object>> rowList = new ArrayList<>();
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            influxDB = createConnection(dbConfigMap);
            // 查询语句中不包含limit和offset的才需要手动加上分页参数，否则不需要
            Pattern pattern = Pattern.compile("\\b(limit|offset)\\b", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(sql);
            if(!matcher.find()){
                sql += String.format(" LIMIT %d OFFSET %d", limit, offset);
            }
            QueryResult results = influxDB.query(new Query(sql, database));
            QueryResult.Result oneResult = results.getResults().get(0);
            // 查询成功并且返回的结果不为空
            if(oneResult.getSeries() != null && oneResult.getSeries().size() != 0){
                QueryResult.Series series = oneResult.getSeries().get(0);
                List<String> columns = series.getColumns();
                List<List<Object>> values = series.getValues();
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
            return rowList;
        } catch (Exception e) {
            throw new AppException("自定义SQL查询数据失败，详情：" + e.getMessage(), e);
        } finally {
            if (!Objects.isNull(influxDB)) {
                influxDB.close();
            }
        }
    }

    /**
     * 自定义SQL查询数据总数
     * @param rs
     * @param dbConfigId
     * @param sql
     * @return
     */
    @MethodService(name = "customQueryCount", description = "自定义SQL查询数据总数")
    public Long customQueryCount(RecordSet rs,String dbConfigId, String database, String sql) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(Filter.equal("id", dbConfigId), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        if(StringUtils.isBlank(sql)){
            throw new AppException("查询SQL不能为空");
        }
        InfluxDB influxDB = null;
        try {
            sql = sql.replaceAll(";", "");
            List<Map<String, Object>> rowList = new ArrayList<>();
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            influxDB = createConnection(dbConfigMap);
            String countSQL = String.format("SELECT count(*) FROM (%s)", sql);
            QueryResult results = influxDB.query(new Query(countSQL, database));
            QueryResult.Result oneResult = results.getResults().get(0);
            // 查询成功并且返回的结果不为空
            if(oneResult.getSeries() != null && oneResult.getSeries().size() != 0){
                QueryResult.Series series = oneResult.getSeries().get(0);
                List<String> columns = series.getColumns();
                List<List<Object>> values = series.getValues();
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
            // 获取count字段结果
            String countKey = null;
            if(CollectionUtils.isNotEmpty(rowList)){
                Set<String> keys = rowList.get(0).keySet();
                countKey = keys.stream().filter(key -> !"time".equals(key)).findFirst().orElse(null);
            }
            return StringUtils.isNotBlank(countKey) ? MapUtils.getLongValue(rowList.get(0), countKey,0L) : 0L;
        } catch (Exception e) {
            throw new AppException("自定义SQL查询数据总数失败，详情：" + e.getMessage(), e);
        } finally {
            if (!Objects.isNull(influxDB)) {
                influxDB.close();
            }
        }
    }

    /**
     * 自定义SQL查询数据Excel导出
     * @param rs
     * @param dbConfigId
     * @param sql
     * @param requestId
     */
    @MethodService(name = "exportToExcel", description = "自定义SQL查询数据Excel导出")
    public void exportToExcel(RecordSet rs,String dbConfigId, String database, String sql, String requestId) throws SQLException {
        Integer max_limit = 200000;
        List<Map<String, Object>> queryMapList = customQuery(rs, dbConfigId, database, sql, max_limit + 1, 0);
        if(CollectionUtils.isEmpty(queryMapList)){
            throw new AppException("未查询到相关数据");
        }
        if(queryMapList.size() > max_limit){
            RecordSet redisRs = rs.getMeta().get("redis_utils");
            // 缓存存储提醒数据
            String key = String.format("iiot:tempmsg:exportToExcel:%s",requestId);
            String msg = "当前连接数据库类型，仅支持导出最新的20万条数据";
            redisRs.call("setString", key, msg, 2*60L);
            queryMapList = queryMapList.stream().limit(max_limit).collect(Collectors.toList());
        }
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();
        exportDatas.put("结果", queryMapList);

        rs.getMeta().get("iiot_importexportexcel").call("fileExport", exportDatas, System.currentTimeMillis() + ".xlsx");
    }

    /**
     * 获取数据库连接名称
     * @param rs
     * @return
     */
    public String getDatabase(RecordSet rs){
        return dbName;
    }

    /**
     * 获取数据库连接名称
     * @param dbConfigMap
     * @return
     */
    private String  getDbName(Map<String, Object> dbConfigMap){
        String connectType = MapUtils.getString(dbConfigMap, "connect_type");
        if("ip".equals(connectType) || StringUtils.isBlank(connectType)){
            return MapUtils.getString(dbConfigMap, "database");
        }else if("http".equals(connectType)){
            String url = MapUtils.getString(dbConfigMap, "url");
            return DbUtils.getDbNameFromInfluxdbHttpUrl(url);
        }else{
            throw new AppException("不支持的connectType：" + connectType);
        }
    }
}
