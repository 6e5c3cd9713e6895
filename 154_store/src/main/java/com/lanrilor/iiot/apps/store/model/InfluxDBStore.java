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
        double diskResult = allDiskUsage / 1024 / 1024 / 1024;
        return diskResult;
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


    public long queryCountByFilter(RecordSet rs, Filter filter, String countField, String database, String retentionPolicy, String measurement) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }
        String sql = getCountSqlFromFilter(filter, countField, database, retentionPolicy, measurement, null);
        List<Map<String, Object>> temps = (List) rs.call("query", sql);
        if (CollectionUtils.isEmpty(temps)) {
            return 0;
        }
        Map<String, Object> temp = temps.get(0);
        temp.remove("time");
        return Double.valueOf(Objects.toString(temp.get(temp.keySet().iterator().next()), "0")).longValue();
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
                "select last(current_value) as value from %s where custom_property_id=~/%s/ and time >= %sms and time < %sms and (qs='good' or qs='1') group by custom_property_id",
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

        sqlBuilder.append("and time >= %sms and time < %sms and (qs='good' or qs='1') group by time(%s),%s fill(previous)");

        String sql = String.format(sqlBuilder.toString(), finalMeasurement, startTime, endTime, interval, groupBy);
        return sql;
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

}
