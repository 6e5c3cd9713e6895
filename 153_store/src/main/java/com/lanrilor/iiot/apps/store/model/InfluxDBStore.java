/*
 * Wraps an InfluxDB 1.x server as a platform data model. init stores the connection in static
 * fields that every other method reads, so it must run before any query or write. Most reads build
 * InfluxQL text, run it through query or queryGroupBy, and flatten each returned series into maps.
 * Several aggregates instead open a short-lived Flux client per call. Points are keyed by a
 * custom_property_id tag holding "entityId_propertyId", which readers split at the first
 * underscore. Values live in four measurements chosen by value type, and the write methods report
 * failures as prefixed status strings instead of throwing.
 */
package com.lanrilor.iiot.apps.store.model;

import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.InfluxDBClientFactory;
import com.influxdb.query.FluxRecord;
import com.influxdb.query.FluxTable;
import com.lanrilor.iiot.apps.store.common.AdjacentType;
import com.lanrilor.iiot.apps.store.common.AdjacentUtils;
import com.lanrilor.iiot.apps.store.common.DateUtil;
import com.lanrilor.iiot.apps.store.common.FilterUtils;
import com.lanrilor.iiot.apps.store.common.KeyLogUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.engine.utils.Tuple4;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.BatchPoints;
import org.influxdb.dto.Point;
import org.influxdb.dto.Pong;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;
import org.influxdb.dto.QueryResult.Result;
import org.influxdb.dto.QueryResult.Series;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * influxdb
 */
@SDK.Model(name = "iiot_influxdb", parent = "time_series_store", type = SDK.Model.ModelType.Data, displayName = "InfluxDB数据库存储操作")
public class InfluxDBStore extends Model {

    private static final Logger logger = LoggerFactory.getLogger(InfluxDBStore.class);
    /**
     * Shared 1.x client. It is static, so every instance and thread uses whatever connection the
     * most recent init call created. It stays null until init succeeds, and close makes it
     * unusable until init runs again.
     */
    static InfluxDB influxDB = null;
    /**
     * Default database. Blank database arguments fall back to it, and it is passed as the query
     * context of every 1.x Query and as the bucket database of every Flux query.
     */
    static String db = null;
    //InfluxDBClient 连接参数
    static String dbUrl = null;
    /**
     * The url, username and password are kept for the Flux clients created per call by createV1.
     * The password is read with toCharArray, which is why init swaps null for an empty string.
     */
    static String dbUsername = null;
    static String dbPassword = null;
    //记录数据库第一条数据的时间
    private static Long dbFirstTime = 0L;

    /**
     * 初始化连接
     *
     * @param url
     * @param database
     * @param username
     * @param password
     */
    public void init(RecordSet rs, String url, String database, String username, String password) {
        // Declared outside the try so the catch block can still log which endpoint failed, even
        // when the failure happens before the connection is made.
        String connectStr = null;
        try {
            // The password is replaced by a fixed mask here, so the real value never reaches
            // either log sink. The real password is stored separately below for later reconnects.
            connectStr = String.format("url=%s,username=%s,password=%s,database=%s", url, username, "******", database);
            InfluxDBStore.db = database;
            //influx java-sdk
            dbUrl = url;
            dbUsername = username;
            dbPassword = password;
            // Null credentials become empty strings only in the static copies. The username test
            // below still checks the raw argument to choose between the two connect overloads.
            if(dbUsername == null){
                dbUsername = "";
            }
            if(dbPassword == null){
                dbPassword = "";
            }
            // This assert is checked only when the JVM runs with assertions enabled. Otherwise a
            // null url goes on to InfluxDBFactory.connect, and the exception it raises is handled
            // by the catch block.
            assert url != null;
            // A blank username, including one made only of whitespace, selects the unauthenticated
            // connect overload, and the password argument is then ignored.
            if(StringUtils.isBlank(username)){
                InfluxDBStore.influxDB = InfluxDBFactory.connect(url);
            }else{
                InfluxDBStore.influxDB = InfluxDBFactory.connect(url, username, password);
            }
            // The target database is created when it does not yet exist. On a fresh server, the
            // account given to init therefore needs permission to create databases.
            if (!influxDB.databaseExists(database)) {
                influxDB.createDatabase(database);
            }
            // Request logging inside the client is turned off, so only this class's own log lines
            // describe the connection.
            InfluxDBStore.influxDB.setLogLevel(InfluxDB.LogLevel.NONE);
            logger.info("存储服务-->influxdb初始化完成【{}】", connectStr);
            // The same success line is also sent to the logging model kept in the record-set meta
            // under iiot_log_loki, next to the slf4j logger.
            KeyLogUtils.info(rs.getMeta().get("iiot_log_loki"), "存储服务-->influxdb初始化完成："+connectStr);
        } catch (Exception ex) {
            logger.error("=====================================influxdb无法连接=======================================");
            logger.error("存储服务-->连接异常，请检测配置【{}】，异常信息：{}", connectStr, ex.toString());
            KeyLogUtils.error(rs.getMeta().get("iiot_log_loki"), "存储服务-->influxdb连接异常，请检测配置【" + connectStr + "】，异常信息：："+ex);
        }
    }

    /**
     * 检测连接
     *
     * @param rs
     * @return
     */
    public boolean ping(RecordSet rs) {
        boolean isConnected = false;
        try {
            // A non-null Pong gives true. Any exception, including one caused by influxDB still
            // being null before init, is wrapped in AppException. The method therefore signals an
            // unreachable server by throwing, not by returning false.
            Pong pong = influxDB.ping();
            if (pong != null) {
                isConnected = true;
            }
            return isConnected;
        } catch (Exception e) {
            throw new AppException(e);
        }
    }

    /**
     * 测试连接
     *
     * @param rs
     * @return
     */
    public boolean testConnection(RecordSet rs, String url, String username, String password) {
        // Checks arbitrary connection settings with a throwaway client, separate from the static
        // connection. The shared client and the stored credentials are never touched.
        boolean isConnected = false;
        InfluxDB influxdb = null;
        try {
            if(StringUtils.isBlank(username)){
                influxdb = InfluxDBFactory.connect(url);
            }else{
                influxdb = InfluxDBFactory.connect(url, username, password);
            }
            Pong pong = influxdb.ping();
            if (pong != null) {
                isConnected = true;
            }
        } catch (Exception e) {
            // The failure is rethrown wrapped in AppException. The finally block still closes the
            // temporary client first, so no connection is left open either way.
            throw new AppException(e);
        } finally {
            if(influxdb!= null){
                influxdb.close();
            }
        }
        return isConnected;
    }

    /**
     * 判断库是否存在
     *
     * @param rs
     * @param dbName
     * @return
     */
    public boolean existsDB(RecordSet rs, String dbName) {
        // Runs against the shared client. Like the create and delete methods below, it needs init
        // to have run first.
        return influxDB.databaseExists(dbName);
    }

    /**
     * 创建库
     *
     * @param rs
     * @param dbName
     */
    public void createDB(RecordSet rs, String dbName) {
        influxDB.createDatabase(dbName);
    }

    /**
     * 删除库
     *
     * @param rs
     * @param dbName
     */
    public void deleteDB(RecordSet rs, String dbName) {
        influxDB.deleteDatabase(dbName);
    }

    /**
     * 关闭
     *
     * @param rs
     */
    public void close(RecordSet rs) {
        // Closes the shared static client. Only init assigns that field, so after this call every
        // method on every instance uses a closed client until init runs again.
        influxDB.close();
    }

    /**
     * 获取所有库的使用空间总和
     *
     * @param rs
     * @return 单位：GB
     */
    public double getDiskSize(RecordSet rs, Filter filter) {
        // SHOW STATS returns one series per statistics module. Only series with a diskBytes column
        // contribute, and the rs and filter arguments are not used.
        QueryResult queryResult = influxDB.query(new Query("SHOW STATS", db));

        double allDiskUsage = 0.00;
        if (CollectionUtils.isNotEmpty(queryResult.getResults())) {
            Result result = queryResult.getResults().get(0);

            if (CollectionUtils.isNotEmpty(result.getSeries())) {
                for (Series series : result.getSeries()) {
                    if (CollectionUtils.isNotEmpty(series.getValues())) {
                        // Scans the column names for the diskBytes index and reads that position
                        // in the first row. The value goes through toString before parsing, so
                        // numeric and string forms both work. A row whose value cannot be parsed
                        // throws NumberFormatException.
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
        //所有库的占用空间总和
        double diskResult = allDiskUsage / (1024.00 * 1024.00 * 1024.00);
        // The byte total is divided by 1024³ to give GB. For example, 5368709120 bytes returns
        // 5.0, and no matching series returns 0.0.
        return diskResult;
    }

    /**
     * 根据sql查询结果
     *
     * @param rs
     * @param sql
     * @return
     */
    public List<Map<String, Object>> query(RecordSet rs, String sql) {
        // Runs the raw InfluxQL text with the default database as context. Only the first
        // statement's result and its first series are read, so for GROUP BY statements every
        // series after the first is dropped; queryCommonGroupBySql keeps them all.
        QueryResult results = influxDB.query(new Query(sql, db));
        Result oneResult = results.getResults().get(0);
        // No series means no matching points. An empty mutable list is returned instead of null,
        // so callers can test the size without a null check.
        if (oneResult.getSeries() == null || oneResult.getSeries().size() == 0) {
            return new ArrayList<>();
        }
        Series series = oneResult.getSeries().get(0);
        List<String> columns = series.getColumns();
        List<List<Object>> values = series.getValues();
        List<Map<String, Object>> result = new ArrayList<>();
        for (List<Object> value : values) {
            Map<String, Object> row = new HashMap<>();
            // Each row becomes a map keyed by column name. For example, columns [time,
            // current_value] with row [t, 3.2] give {time=t, current_value=3.2}. The time column
            // appears whenever the server returns it.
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
     * 根据过滤条件查询
     *
     * @param rs
     * @param filter
     * @param database          数据库
     * @param retentionPolicy   保留策略
     * @param measurement       表名
     * @param propertyStr       属性列，用逗号分隔
     * @param limit             每页多少条
     * @param offset
     * @return
     */
    public List<Map<String, Object>> queryByFilter(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement, String propertyStr, int limit, int offset) {
        // A blank database falls back to the one set by init, and a blank retention policy to
        // autogen. Most public query methods below repeat this defaulting before building their
        // statement.
        if (StringUtils.isBlank(database)) {
            database = db;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }
        String sql = getSqlFromFilter(filter, database, retentionPolicy, measurement, propertyStr, limit, offset);
        // Runs the statement through the record set's call to the model method named query instead
        // of a direct call. The unchecked cast assumes that method returns the row-map list.
        return (List<Map<String, Object>>) rs.call("query", sql);
    }

    /**
     * 根据过滤条件查询总数
     *
     * @param rs
     * @param filter
     * @param database
     * @param retentionPolicy
     * @param measurement
     * @param countField
     * @return
     */
    public long queryCountByFilter(RecordSet rs, Filter filter, String countField, String database, String retentionPolicy, String measurement) {
        if (StringUtils.isBlank(database)) {
            database = db;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }
        // The last argument is passed as null because getCountSqlFromFilter never reads it. The
        // statement has no GROUP BY, so at most one row comes back.
        String sql = getCountSqlFromFilter(filter, countField, database, retentionPolicy, measurement, null);
        List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", sql);
        if (CollectionUtils.isEmpty(temps)) {
            return 0L;
        }
        // The single row looks like {time=0, count=42.0}. Removing time leaves only the count
        // entry, which is parsed through Double and then truncated, so 42.0 returns 42. A null
        // value reads as "0".
        Map<String, Object> temp = temps.get(0);
        temp.remove("time");
        return Double.valueOf(Objects.toString(temp.get(temp.keySet().iterator().next()), "0")).longValue();
    }

    /**
     * 根据过滤条件分组查询
     */
    public List<Map<String, Object>> queryGroupByFilter(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement, long beforeTime, String groupBy, String interval) {
        if (StringUtils.isBlank(database)) {
            database = db;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }
        // The statement buckets points by time and groupBy. The result then goes through
        // queryGroupBy, which splits the custom_property_id tag of every series, so groupBy has to
        // include custom_property_id.
        String sql = getGroupSqlFromFilter(filter, database, retentionPolicy, measurement, beforeTime, groupBy, interval);
        return queryGroupBy(sql);

    }

    /**
     * 根据custom_property_id，获取List中第一个custom_property_id
     *
     * @param rs
     * @param database
     * @param retentionPolicy
     * @param measurement
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    public List<Map<String, Object>> queryFirst(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds
            , List<String> customPropertyIds, Long startTime, Long endTime) {
        if (StringUtils.isBlank(database)) {
            database = db;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }
        // first(current_value) is taken per series over every entity×property pair, limited to
        // [startTime, endTime) in epoch milliseconds and to points with qs='good'.
        String sql = getAggregationSql(database, retentionPolicy, measurement, "first", "current_value", entityIds, customPropertyIds, startTime, endTime);

        return queryGroupBy(sql);

    }

    /**
     * 根据custom_property_id List，获取 List中最后一个custom_property_id
     *
     * @param rs
     * @param database
     * @param retentionPolicy
     * @param measurement
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    public List<Map<String, Object>> queryLast(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds
            , List<String> customPropertyIds, Long startTime, Long endTime) {
        if (StringUtils.isBlank(database)) {
            database = db;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }
        // Same statement as queryFirst but with last(). Each returned entry holds one row with the
        // latest good value of one series in the range.
        String sql = getAggregationSql(database, retentionPolicy, measurement, "last", "current_value", entityIds, customPropertyIds, startTime, endTime);

        return queryGroupBy(sql);

    }

    /**
     * 根据custom_property_id List，获取 List中最后一个custom_property_id,跳过前端加tag
     *
     * @param rs
     * @param database
     * @param retentionPolicy
     * @param measurement
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    public List<Map<String, Object>> queryLastByCustomPropertyId(RecordSet rs, String database, String retentionPolicy, String measurement,
                                                                 List<String> customPropertyIds, Long startTime, Long endTime) {
        if (StringUtils.isBlank(database)) {
            database = db;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }

        // Unlike queryLast, the given ids are used as the full tag values, so callers pass already
        // combined "entity_property" strings. Each id is anchored with ^ and $, so "a_1" does not
        // also match "a_10".
        StringBuilder sbPid = new StringBuilder();
        for (String customPropertyId : customPropertyIds) {
            sbPid.append("^").append(escapeRegex(customPropertyId)).append("$").append("|");
        }
        String finalMeasurement = String.format("%s.%s.%s", database, retentionPolicy, measurement);
        // Drops the trailing '|'. An empty customPropertyIds list leaves the builder empty, and
        // setLength(-1) then throws, so at least one id is required.
        sbPid.setLength(sbPid.length() - 1);
        // The bounds are epoch milliseconds and the range is half-open, [startTime, endTime).
        // Grouping by custom_property_id gives queryGroupBy one series per id to split.
        String sql = String.format("select last(current_value) as value from %s where custom_property_id=~/%s/ and time >= %sms  and time < %sms and qs='good' group by custom_property_id", finalMeasurement, sbPid, startTime, endTime);

        return queryGroupBy(sql);

    }

    /**
     * 查询最小值
     *
     * @param rs
     * @param database
     * @param retentionPolicy
     * @param measurement
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    public List<Map<String, Object>> queryMin(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds
            , List<String> customPropertyIds, Long startTime, Long endTime) {
        if (StringUtils.isBlank(database)) {
            database = db;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }
        // min(current_value) per series over good-quality points. The result holds one entry per
        // custom_property_id present in the range.
        String sql = getAggregationSql(database, retentionPolicy, measurement, "min", "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(sql);
    }

    /**
     * 查询最大值
     * @param rs
     * @param database
     * @param retentionPolicy
     * @param measurement
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    public List<Map<String, Object>> queryMax(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds
            , List<String> customPropertyIds, Long startTime, Long endTime) {
        if (StringUtils.isBlank(database)) {
            database = db;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }
        // max(current_value) per series. The statement has the same shape as queryMin; only the
        // function name differs.
        String sql = getAggregationSql(database, retentionPolicy, measurement, "max", "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(sql);
    }

    /**
     * 查询平均值
     *
     * @param rs
     * @param database
     * @param retentionPolicy
     * @param measurement
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    public List<Map<String, Object>> queryMean(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds
            , List<String> customPropertyIds, Long startTime, Long endTime) {
        if (StringUtils.isBlank(database)) {
            database = db;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }
        // mean(current_value) per series. This works only on numeric fields, so it is meant for
        // the int and double measurements.
        String sql = getAggregationSql(database, retentionPolicy, measurement, "mean", "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(sql);
    }

    /**
     * 查询总和
     * @param rs
     * @param database
     * @param retentionPolicy
     * @param measurement
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    public List<Map<String, Object>> querySum(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds
            , List<String> customPropertyIds, Long startTime, Long endTime) {
        if (StringUtils.isBlank(database)) {
            database = db;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }
        // sum(current_value) per series over good-quality points in [startTime, endTime).
        String sql = getAggregationSql(database, retentionPolicy, measurement, "sum", "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(sql);
    }

    /**
     * 查询极差
     *
     * @param rs
     * @param database
     * @param retentionPolicy
     * @param measurement
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    public List<Map<String, Object>> queryRange(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds
            , List<String> customPropertyIds, Long startTime, Long endTime) {
        if (StringUtils.isBlank(database)) {
            database = db;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }
        // spread returns the maximum minus the minimum of each series. For example, values 3, 7
        // and 5 give 4.
        String sql = getAggregationSql(database, retentionPolicy, measurement, "spread", "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(sql);
    }

    /**
     * 根据实体id，属性id 获取最后一条数据（前端跳过加tag）
     *
     * @param rs
     * @param database
     * @param retentionPolicy
     * @param measurement
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @param interval
     * @param groupBy
     */
    public List<Map<String, Object>> queryLastGroup(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds
            , List<String> customPropertyIds, Long startTime, Long endTime, String interval, String groupBy) {
        if (StringUtils.isBlank(database)) {
            database = db;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }

        // The statement text is fetched through the record set's call to getLastGroupSql and then
        // run directly by queryGroupBy. groupBy therefore has to include custom_property_id.
        String sql = (String) rs.call("getLastGroupSql", database, retentionPolicy, measurement, entityIds, customPropertyIds, startTime, endTime, interval, groupBy);

        return queryGroupBy(sql);

    }

    /**
     * Writes one point and reports the outcome as a string: "success", or the exception text
     * prefixed by timeout, disconnect, expire, error_type or error. The prefix is picked by
     * checking substrings in that order. Unlike the query methods, retentionPolicy is not
     * defaulted here.
     */
    public String insert(RecordSet rs, String database, String measurement, String retentionPolicy
            , Map<String, String> tags, Map<String, Object> fields, long time, TimeUnit timeUnit) {
        // A point needs at least one field, so an empty or null fields map is rejected before
        // anything is built. Tags are optional.
        if (MapUtils.isEmpty(fields)) {
            throw new IllegalArgumentException("fields不能为空");
        }
        if (StringUtils.isBlank(database)) {
            database = db;
        }
        Point.Builder builder = Point.measurement(measurement);
        if (MapUtils.isNotEmpty(tags)) {
            builder.tag(tags);
        }
        builder.fields(fields);
        // A time of 0 sets no timestamp, so the server uses its receive time. Any other value is
        // interpreted in timeUnit, for example 1700000000000 with MILLISECONDS.
        if (0 != time) {
            builder.time(time, timeUnit);
        }
        try {
            influxDB.write(database, retentionPolicy, builder.build());
            return "success";
        } catch (Exception e) {
            String msg = e.toString();
            // The first matching substring decides the category. Text containing both
            // "TimeoutException" and "ConnectException" is reported as timeout.
            if (msg.contains("TimeoutException")) {
                return "timeout：" + msg;
            }
            if (msg.contains("ConnectException")) {
                return "disconnect：" + msg;
            }
            if (msg.contains("PointsBeyondRetentionPolicyException")) {
                return "expire：" + msg;
            }
            if (msg.contains("field type conflict")) {
                return "error_type：" + msg;
            }
            return "error：" + msg;
        }
    }

    /**
     * 根据custom_property_id List，获取 List中最后一个custom_property_id
     *
     * @param rs
     * @param database
     * @param retentionPolicy
     * @param measurement
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @param interval
     * @param groupBy
     * @return
     */
    public String getLastGroupSql(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds
            , List<String> customPropertyIds, Long startTime, Long endTime, String interval, String groupBy) {
        // Builds one fill-forward series per entity×property pair. last(current_value) is taken in
        // each time bucket, and fill(previous) makes empty buckets repeat the value of the bucket
        // before them.
        measurement = String.format("%s.%s.%s", database, retentionPolicy, measurement);
        StringBuilder sqlBuilder = new StringBuilder();

        // Every pair becomes an anchored, escaped regex alternative. For example, entities [e1]
        // and properties [p1, p2] give ^e1_p1$|^e1_p2$.
        List<String> entityIdPropertyIds = new ArrayList<>();
        for (String entityId : entityIds) {
            for (String property : customPropertyIds) {
                String entityIdPropertyId = "^" + escapeRegex(entityId + "_" + property) + "$";
                entityIdPropertyIds.add(entityIdPropertyId);
            }
        }
        // The template keeps %s placeholders for the measurement, times, interval and groupBy,
        // which one String.format call fills at the end. With no pairs the id filter is left out,
        // and every custom_property_id in the measurement is covered.
        sqlBuilder.append("select last(current_value) as value from %s where 1=1 ");
        if (entityIdPropertyIds.size() > 0) {
            String customPropertyIdStr = String.join("|", entityIdPropertyIds);
            sqlBuilder.append(String.format("and custom_property_id=~/%s/ ", customPropertyIdStr));
        }
        // interval is an InfluxQL duration such as 1m. groupBy follows time(...) as further
        // grouping keys, for example custom_property_id.
        sqlBuilder.append("and time >= %sms  and time < %sms and qs='good' group by time(%s),%s fill(previous)");

        return String.format(sqlBuilder.toString(), measurement, startTime, endTime, interval, groupBy);

    }

    /**
     * @param rs
     * @param database
     * @param measurement
     * @param retentionPolicy
     * @param tagsList
     * @param fieldsList      这个不能为空
     * @return
     */
    public String batchInsert(RecordSet rs, String database, String measurement, String retentionPolicy
            , List<Map<String, String>> tagsList, List<Map<String, Object>> fieldsList) {
        // fieldsList drives the loop. A non-empty tagsList is read at the same index, so it must
        // be at least as long as fieldsList.
        if (CollectionUtils.isEmpty(fieldsList)) {
            throw new IllegalArgumentException("fieldsList不能为空");
        }
        if (StringUtils.isBlank(database)) {
            database = db;
        }
        // All points share one database and retention policy and are written with consistency ANY
        // in a single request.
        BatchPoints batchPoints = BatchPoints.database(database).consistency(InfluxDB.ConsistencyLevel.ANY)
                .retentionPolicy(retentionPolicy).build();
        boolean hasTags = CollectionUtils.isNotEmpty(tagsList);
        for (int i = 0; i < fieldsList.size(); i++) {
            Map<String, Object> fields = fieldsList.get(i);
            //数值类型可能需要处理
            Object currentValue = parseCurrentValueByMeasurement(measurement, fields);
            fields.put("current_value", currentValue);

            long time = MapUtils.getLongValue(fields, "time", 0L);
            fields.remove("time");
            Point.Builder pointBuilder = Point.measurement(measurement).time(time, TimeUnit.MILLISECONDS).fields(fields);
            //有标签再加
            if(hasTags){
                pointBuilder.tag(tagsList.get(i));
            }

            batchPoints.point(pointBuilder.build());
        }
        try {
            // One write carries the whole batch, and the result is a single status string for all
            // points. It uses the same substring classification as insert.
            influxDB.write(batchPoints);
            return "success";
        } catch (Exception e) {
            String msg = e.toString();
            if (msg.contains("TimeoutException")) {
                return "timeout：" + msg;
            }
            if (msg.contains("ConnectException")) {
                return "disconnect：" + msg;
            }
            if (msg.contains("PointsBeyondRetentionPolicyException")) {
                return "expire：" + msg;
            }
            if (msg.contains("field type conflict")) {
                return "error_type：" + msg;
            }
            return "error：" + msg;
        }
    }

    /**
     * @param rs
     * @param measurement
     * @param valuesList      这个不能为空
     * @return
     */
    public String batchInsert2(RecordSet rs, String measurement, List<Map<String, Object>> valuesList) {
        // Always writes to the default database without naming a retention policy. Each element
        // has the form {fields: {...}, tags: {...}}, and fields must include current_value and
        // time in milliseconds.
        BatchPoints batchPoints = BatchPoints.database(db).consistency(InfluxDB.ConsistencyLevel.ANY).build();

        for (Map<String, Object> values : valuesList) {
            // MapUtils.getMap returns the nested map itself, so the current_value coercion writes
            // into the caller's map. time is then removed only from a copy, and the caller's map
            // keeps it.
            Map<String, Object> fields = MapUtils.getMap(values, "fields");
            //数值类型可能需要处理
            Object currentValue = parseCurrentValueByMeasurement(measurement, fields);
            fields.put("current_value", currentValue);

            long time = MapUtils.getLongValue(fields, "time", 0L);
            Map<String, Object> pointFields = new HashMap<>(fields);
            pointFields.remove("time");
            Map<String, String> tags = MapUtils.getMap(values, "tags");
            Point.Builder pointBuilder = Point.measurement(measurement).time(time, TimeUnit.MILLISECONDS).tag(tags).fields(pointFields);

            batchPoints.point(pointBuilder.build());
        }

        try {
            influxDB.write(batchPoints);
            return "success";
        } catch (Exception e) {
            // Matching here uses lowercased text and broader substrings than insert. Any text
            // containing "connect" counts as disconnect, and a field type conflict is reported
            // with the prefix syntax instead of error_type.
            String msg = e.toString().toLowerCase();
            if (msg.contains("timeout")) {
                return "timeout：" + msg;
            }
            if (msg.contains("connect")) {
                return "disconnect：" + msg;
            }
            if (msg.contains("pointsbeyondretentionpolicy") || msg.contains("points beyond retention policy")) {
                return "expire：" + msg;
            }
            if (msg.contains("field type conflict")) {
                return "syntax：" + msg;
            }
            return "error：" + msg;
        }
    }

    /**
     * influxdb删除
     *
     * @param rs
     * @param sql
     */
    public void delete(RecordSet rs, String sql) {
        // Runs the given statement unchanged with the default database as context. The returned
        // QueryResult is not inspected, so nothing here reports whether any points were removed.
        influxDB.query(new Query(sql, db));
    }

    /**
     * @param rs
     * @param delTagList
     * @param timeList
     * @param tagsList
     * @param fieldsList
     * @param database
     * @param retentionPolicy
     * @param measurement
     */
    public void updateByTag(RecordSet rs, List<Map<String, String>> delTagList, List<Long> timeList
            , List<Map<String, String>> tagsList, List<Map<String, Object>> fieldsList, String database, String retentionPolicy, String measurement) {
        // An update is a delete followed by an insert. Each delTagList entry is paired with
        // timeList at the same index to remove one exact point, then all replacement points are
        // written in one batch. timeList must be at least as long as delTagList, and the
        // batchInsert status string is discarded.
        for (int i = 0; i < delTagList.size(); i++) {
            this.deleteByTag(rs, delTagList.get(i), timeList.get(i), database, retentionPolicy, measurement);
        }
        this.batchInsert(rs, database, measurement, retentionPolicy, tagsList, fieldsList);
    }

    /**
     * influxdb根据tag删除
     *
     * @param rs
     * @param tagItem
     * @param database
     * @param retentionPolicy
     * @param measurement
     */
    private void deleteByTag(RecordSet rs, Map<String, String> tagItem, long time, String database, String retentionPolicy, String measurement) {
        if (StringUtils.isBlank(database)) {
            database = db;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }
        //id,entity_id,alarm_id,is_not,alarm_type 都存在时只按id删除
        Filter filter = new Filter();
        // When all five keys are present, only id is matched. For example, {id=7, entity_id=e1,
        // alarm_id=a, is_not=0, alarm_type=x} deletes by id=7 alone. Otherwise every entry becomes
        // an equality condition.
        if (tagItem.containsKey("id") && tagItem.containsKey("entity_id") && tagItem.containsKey("alarm_id")
                && tagItem.containsKey("is_not") && tagItem.containsKey("alarm_type")) {
            filter.and(Filter.equal("id", tagItem.get("id")));
        } else {
            for (Map.Entry<String, String> entry : tagItem.entrySet()) {
                filter.and(Filter.equal(entry.getKey(), entry.getValue()));
            }
        }

        // The tag values are strings, so each condition comes out as and "key" = 'value', with
        // quotes and backslashes escaped.
        String whereSql = getWhereSqlByFilter(filter);

        // An empty tag map leaves only the "where 1=1 " prefix. That case is refused, so a delete
        // never runs with nothing but the time condition.
        if (whereSql.equals("where 1=1 ")) {
            throw new AppException("不允许不带条件删除数据");
        }
        // whereSql ends with a space, so "%sand" reads as "... and time = 123ms". The measurement
        // is not prefixed here; the database is passed as the query context, and retentionPolicy
        // does not appear in the statement.
        String sql = String.format("delete FROM %s %sand time = %dms", measurement, whereSql, time);
        influxDB.query(new Query(sql, database));
    }

    /**
     * 根据过滤条件分组查询总数
     *
     * @param rs
     * @param filter
     * @param database
     * @param retentionPolicy
     * @param measurement
     * @param countField
     * @param groupByStr
     * @return
     */
    public List<Map<String, Object>> queryCountGroupByFilter(RecordSet rs, Filter filter, String database, String retentionPolicy
            , String measurement, String countField, String groupByStr) {
        if (StringUtils.isBlank(database)) {
            database = db;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }
        // The statement is run through queryCommonGroupBySql, which keeps the tags exactly as
        // returned without splitting them. groupByStr can therefore name any tags, not only
        // custom_property_id.
        String sql = getCountGroupSqlFromFilter(filter, database, retentionPolicy, measurement, countField, groupByStr);
        return (List<Map<String, Object>>) rs.call("queryCommonGroupBySql", sql);
    }

    /**
     * 根据sql查询结果
     *
     * @param rs
     * @param sql
     * @return
     */
    public List<Map<String, Object>> queryCommonGroupBySql(RecordSet rs, String sql) {
        // Unlike query, every series is kept. Each becomes {tags: series tags, values: row maps},
        // so GROUP BY entity_id over two entities gives two entries.
        QueryResult results = influxDB.query(new Query(sql, db));

        Result oneResult = results.getResults().get(0);
        if (oneResult.getSeries() == null || oneResult.getSeries().size() == 0) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for(Series series: oneResult.getSeries()){
            Map<String, Object> resultItem = new HashMap<>();

            List<String> columns = series.getColumns();
            List<List<Object>> values = series.getValues();
            List<Map<String, Object>> resultByProperty = new ArrayList<>();
            //把tag放上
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

    /****************************************************************influxdb 旧版sdk方式 start***************************************************/

    /**
     * 新建库，添加保留策略
     * @param rs
     * @param database
     * @param policyName
     * @param duration: 30d
     * @param isDefault
     */
    public void createRetentionPolicyForDatabase(RecordSet rs, String database, String policyName, String duration, Boolean isDefault){
        if (StringUtils.isBlank(database)) {
            database = db;
        }
        // Names are double-quoted, and duration is inserted unquoted, so it must be an InfluxQL
        // duration literal such as 30d. Replication is always 1.
        String sql = String.format("CREATE RETENTION POLICY \"%s\" ON \"%s\" DURATION %s REPLICATION 1 ", policyName, database, duration);
        // isDefault is a Boolean that is unboxed here, so a null argument throws
        // NullPointerException.
        if(isDefault){
            sql = sql + " DEFAULT";
        }
        // Runs through the record set's call to query. The rows it returns, empty for a DDL
        // statement, are ignored.
        rs.call("query", sql);
    }

    /**
     * 新建保留策略
     * @param rs
     * @param policyName
     * @param duration
     * @param replication
     * @param isDefault
     */
    public void createRetentionPolicy(RecordSet rs, String policyName, String duration, int replication, Boolean isDefault){
        // Always targets the default database. The replication argument is not passed on, so the
        // policy is created with replication 1.
        rs.call("createRetentionPolicyForDatabase", db, policyName, duration, isDefault);
    }

    /**
     * 存在保留策略
     * @param rs
     * @param database
     * @param policyName
     * @return
     */
    public boolean existsRetentionPolicyForDatabase(RecordSet rs, String database, String policyName){
        if (StringUtils.isBlank(database)) {
            database = db;
        }
        String query = String.format("SHOW RETENTION POLICIES ON \"%s\"", database);

        // SHOW RETENTION POLICIES returns one row per policy, with the name in column 0. The
        // comparison is exact and case-sensitive.
        QueryResult queryResult =  influxDB.query(new Query(query, database));
        if (queryResult.getResults()!= null && !queryResult.getResults().isEmpty()) {
            Result  result = queryResult.getResults().get(0);
            if(result.getSeries()!= null && !result.getSeries().isEmpty()){
                Series series = result.getSeries().get(0);
                if (series.getValues()!= null && !series.getValues().isEmpty()) {
                    List<List<Object>> values = series.getValues();
                    for(List<Object> row: values){
                        String retentionPolicyName = row.get(0).toString();
                        if (retentionPolicyName.equals(policyName)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 修改保留策略
     * @param rs
     * @param database
     * @param policyName
     * @param duration
     */
    public void updateRetentionPolicyForDatabase(RecordSet rs, String database, String policyName, String duration){
        if (StringUtils.isBlank(database)) {
            database = db;
        }
        if (StringUtils.isBlank(policyName)) {
            policyName = "autogen";
        }
        // Only the duration changes; replication is reset to 1. A blank policy name targets
        // autogen, and duration must be a literal such as 30d.
        String sql = String.format("ALTER RETENTION POLICY \"%s\" ON \"%s\" DURATION %s REPLICATION 1", policyName, database, duration);
        rs.call("query", sql);
    }

    /**
     * 获取保留策略天数
     * @param rs
     * @param database
     * @param policyName
     * @return
     */
    public int getRetentionPolicyDayForDatabase(RecordSet rs, String database, String policyName){
        if (StringUtils.isBlank(database)) {
            database = db;
        }

        if (StringUtils.isBlank(policyName)) {
            policyName = "autogen";
        }
        String query = String.format("SHOW RETENTION POLICIES ON \"%s\"", database);

        QueryResult queryResult =  influxDB.query(new Query(query, database));
        if (queryResult.getResults()!= null && !queryResult.getResults().isEmpty()) {
            Result  result = queryResult.getResults().get(0);
            if(result.getSeries()!= null && !result.getSeries().isEmpty()){
                Series series = result.getSeries().get(0);
                if (series.getValues()!= null && !series.getValues().isEmpty()) {
                    List<List<Object>> values = series.getValues();
                    for(List<Object> row: values){
                        String retentionPolicyName = row.get(0).toString();
                        if (retentionPolicyName.equals(policyName)) {
                            //格式如 720h0m0s，无限期时为 0s
                            String defaultRetention = row.get(1).toString();
                            // The hours before 'h' are divided by 24 using integer division.
                            // "720h0m0s" gives 30 and "36h0m0s" gives 1. An infinite policy shows
                            // "0s", which has no 'h', so hourStr stays empty and the parse is
                            // skipped.
                            int hourIndex = defaultRetention.indexOf("h");
                            String hourStr = hourIndex < 0 ? "" : defaultRetention.substring(0, hourIndex);
                            if (NumberUtils.isCreatable(hourStr)) {
                                return Integer.parseInt(hourStr)/24;
                            }
                        }
                    }
                }
            }
        }
        // 0 is returned when the policy is missing, infinite, or shorter than 24 hours.
        return 0;
    }
    /************************************************************influxdb 旧版sdk方式 end ********************************************/

    /**
     * 支持根据实体id和时间列表进行过滤查询
     * @param rs
     * @param filter
     * @param database
     * @param retentionPolicy
     * @param measurement
     * @param propertyStr
     * @param limit
     * @param offset
     * @return
     * @throws SQLException
     */
    public List<Map<String, Object>> queryByFilterTimeList(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement, String propertyStr
            , int limit, int offset, List<Map<String, Object>> timeList) throws SQLException{
        // Each timeList entry holds entity_id, start_time and end_time in epoch milliseconds.
        // Without any window nothing can match, so the server is not contacted.
        if(timeList ==null || timeList.size() == 0){
            return new ArrayList<>();
        }
        if (StringUtils.isBlank(database)) {
            database = db;
        }
        //解析filter,得到entity_id,时间等
        Tuple4<List, List, Long, Long> entityIdPropertyIds = getQueryParamsFilter(filter);
        // The filter must hold custom_property_id conditions on combined "entity_property" ids
        // plus time bounds. Those bounds set the outer Flux range, and the window list narrows it
        // per entity.
        List<String> entityIds = entityIdPropertyIds.getItem1();
        List<String> customPropertyIds = entityIdPropertyIds.getItem2();
        Long startTime = entityIdPropertyIds.getItem3();
        Long endTime = entityIdPropertyIds.getItem4();

        // Gives one Flux predicate per entity that has windows. Joined with or, they limit each
        // combined id to its own entity's windows.
        List<String> entityIdCustomPropertyIdCondition = getFluxConditionByTimeList(entityIds, customPropertyIds, timeList);
        InfluxDBClient client = null;

        String query = null;
        try {
            //flux方式
            client = InfluxDBClientFactory.createV1(dbUrl, dbUsername, dbPassword.toCharArray(), db, "autogen");
            //来自哪个表
            String measurementFilter = String.format("r._measurement ==\"%s\"", measurement);

            String filterCustomPropertyId = String.join(" or ", entityIdCustomPropertyIdCondition);

            //flux方式查询
            query = String.format("from(bucket: \"%s/%s\") |> range(start: %s, stop: %s) |> filter(fn:(r) => %s and (%s) ) |> sort(columns:[\"time desc\"]) |> drop(columns: [\"_start\",\"_stop\",\"_measurement\"]) |> limit(n:%s,offset:%s)",
                    db,"autogen",startTime/1000,endTime/1000,measurementFilter,filterCustomPropertyId, limit, offset);

            // range takes epoch seconds, so startTime/1000 drops the milliseconds: 1700000000999
            // becomes 1700000000. The records are then sorted, bookkeeping columns are dropped,
            // and the page is cut before the iiot_influxdb_flux model's parseFluxList turns the
            // tables into rows.
            List<FluxTable> tables = client.getQueryApi().query(query);
            return (List<Map<String, Object>>) rs.getMeta().get("iiot_influxdb_flux").call("parseFluxList", tables);

        } catch (Exception e) {
            // Errors are logged together with the query text, and the method falls through to
            // return an empty list. A failed query therefore looks the same as no data to the
            // caller.
            logger.error("influxdb服务，查询异常, entityIds:{}, customPropertyIds:{}, sql：{}", entityIds, customPropertyIds, query, e);
        } finally {
            // The per-call client is closed whatever the outcome. An error raised while closing is
            // only logged, so it never replaces the returned value.
            if(client != null) {
                try{
                    client.close();
                }catch (Exception e){
                    logger.error("influxdb服务，state函数的client关闭异常", e);
                }
            }
        }
        return new ArrayList<>();
    }


    /**
     * Builds SELECT propertyStr FROM db.rp.measurement, then the filter's conditions, newest
     * first, then LIMIT and OFFSET. For example, limit 20 and offset 40 end the statement with
     * "order by time desc  LIMIT 20 OFFSET 40".
     */
    private String getSqlFromFilter(Filter filter, String database, String retentionPolicy, String measurement, String propertyStr, int limit, int offset){
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }
        String finalMeasurement = String.format("%s.%s.%s", database, retentionPolicy, measurement);
        String whereSql = getWhereSqlByFilter(filter);
        String limitStr = String.format(" LIMIT %s OFFSET %s", limit, offset);
        String orderBy = "order by time desc ";
        //influxDB数据库有name关键字
        propertyStr = StringUtils.replace(propertyStr,",name,", ",\"name\",");
        // Only a comma-surrounded ",name," is quoted, so "time,name,value" becomes
        // time,"name",value. A name at the very start or end of the list stays unquoted.
        return String.format("SELECT %s FROM %s %s %s %s", propertyStr, finalMeasurement, whereSql, orderBy, limitStr);
    }

    /**
     * 根据filter获取where sql
     * @param filter
     * @return
     */
    private String getWhereSqlByFilter(Filter filter){
        // Always starts with "where 1=1 " so each condition can be appended as "and ...".
        // deleteByTag compares the result with this exact prefix to detect a filter with no
        // conditions.
        StringBuilder whereSql = new StringBuilder("where 1=1 ");
        if (filter!= null) {
            Iterator iter = filter.iterator();
            while (iter.hasNext()){
                Object filterOp = iter.next();
                // Only leaf FilterOp entries are translated, always joined with and. Any other
                // element returned by the iterator is skipped.
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                Object value = child.getValue();
                String op = child.getOp();
                // Time values are written as millisecond literals with the operator unchanged. For
                // example, (time, >=, 1700000000000) gives "and time >= 1700000000000ms ".
                if ("time".equals(field)) {
                    whereSql.append(String.format("and time %s %sms ", op, value));
                    continue;
                }
                // Field names are double-quoted, with backslashes and quotes escaped, so reserved
                // words and special characters work as identifiers.
                String quotedField = quoteIdentifier(field);
                switch (op) {
                    case "=":
                    case "!=":
                    case ">":
                    case "<":
                    case ">=":
                    case "<=":
                        // String values become single-quoted literals with escaping. Other values,
                        // such as numbers or booleans, are printed through toString without
                        // quotes.
                        if (value instanceof String) {
                            whereSql.append(String.format("and %s %s '%s' ", quotedField,op, escapeStringLiteral((String) value)));
                        } else {
                            whereSql.append(String.format("and %s %s %s ", quotedField,op, value));
                        }
                        break;
                    // in becomes an anchored regex alternation: [a, b] gives field=~/^a$|^b$/. The
                    // value must be a List of strings.
                    case "in":
                        List<String> valueList = (List<String>) value;
                        String ps = valueList.stream().map(p -> "^" + escapeRegex(p) + "$").collect(Collectors.joining("|"));
                        whereSql.append(String.format("and %s=~/%s/ ", quotedField,ps));
                        break;
                    // Every % is removed from the like pattern and the rest is matched as an
                    // unanchored regex. "%abc%" and "abc" therefore both match any value that
                    // contains abc.
                    case "like":
                        String valueStr = escapeRegex(value.toString().replace("%", ""));
                        whereSql.append(String.format("and %s=~/%s/ ", quotedField,valueStr));
                        break;
                    default:
                        // Any other operator stops the translation with AppException before a
                        // statement is built.
                        throw new AppException(String.format("不支持的逻辑符号:%s", op));
                }

            }
        }
        return whereSql.toString();
    }

    public static void main(String[] args) {
        List<String> list = new ArrayList<>();
        list.add("aaa");
        list.add("bbb");
        list.add("ccc");
        String ps = list.stream().map(p -> "^" + p + "$").collect(Collectors.joining("|"));
        System.out.println(ps);
    }



    /**
     * 支持根据实体id和时间列表进行过滤总条数查询
     * @param rs
     * @param filter
     * @param countField
     * @param database
     * @param retentionPolicy
     * @param measurement
     * @param timeList
     * @return
     */
    public long queryCountByFilterTimeList(RecordSet rs, Filter filter, String countField, String database, String retentionPolicy, String measurement, List<Map<String, Object>> timeList) {

        // Counting counterpart of queryByFilterTimeList. It uses the same filter parsing and
        // window predicate, and returns 0 without contacting the server when there are no windows.
        if(timeList ==null || timeList.size() == 0){
            return 0L;
        }
        if (StringUtils.isBlank(database)) {
            database = db;
        }
        //解析filter,得到entity_id,时间等
        Tuple4<List, List, Long, Long> entityIdPropertyIds = getQueryParamsFilter(filter);
        List<String> entityIds = entityIdPropertyIds.getItem1();
        List<String> customPropertyIds = entityIdPropertyIds.getItem2();
        Long startTime = entityIdPropertyIds.getItem3();
        Long endTime = entityIdPropertyIds.getItem4();

        List<String> entityIdCustomPropertyIdCondition = getFluxConditionByTimeList(entityIds, customPropertyIds, timeList);
        InfluxDBClient client = null;
        try {
            //flux方式
            client = InfluxDBClientFactory.createV1(dbUrl, dbUsername, dbPassword.toCharArray(), db, "autogen");
            //来自哪个表
            String measurementFilter = String.format("r._measurement ==\"%s\"", measurement);

            // Only the current_value field is counted. count runs per Flux table, and the
            // iiot_influxdb_flux model's parseFluxCount combines the tables into one number, which
            // the cast requires to be a Long.
            String filterCustomPropertyId = String.join(" or ", entityIdCustomPropertyIdCondition);

            //flux方式查询
            String query = String.format("from(bucket: \"%s/%s\") |> range(start: %s, stop: %s) |> filter(fn:(r) => %s and (%s) and  r._field==\"current_value\") |> count(column: \"_value\")",
                    db,"autogen",startTime/1000,endTime/1000,measurementFilter,filterCustomPropertyId);

            List<FluxTable> tables = client.getQueryApi().query(query);
            long countResult =  (long) rs.getMeta().get("iiot_influxdb_flux").call("parseFluxCount",tables);
            return countResult;

        } catch (Exception e) {
            // Any failure is logged, and the method falls through to return 0, the same as an
            // empty range.
            logger.error("influxdb服务，查询异常, entityIds:{}, customPropertyIds:{}", entityIds, customPropertyIds, e);
        } finally {
            if(client != null) {
                try{
                    client.close();
                }catch (Exception e){
                    logger.error("influxdb服务，state函数的client关闭异常", e);
                }
            }
        }
        return 0L;
    }


    /**
     * 获取查询参数
     * @param filter
     * @return
     */
    private Tuple4<List, List, Long, Long> getQueryParamsFilter(Filter filter){
        // Collects combined ids from custom_property_id conditions: in adds every list element,
        // while like and = add one value with % removed. Time conditions set the bounds: > or >=
        // sets the start, < or <= sets the end, and later conditions overwrite earlier ones.
        List<String> customPropertyIdsParams = new ArrayList<>();
        // Bounds that the filter does not mention stay 0, which callers then pass to Flux as epoch
        // second 0.
        Long startTime = 0L;
        Long endTime = 0L;
        Iterator iter = filter.iterator();
        while (iter.hasNext()) {
            Object filterOp = iter.next();
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = child.getField().toString();
            String op = child.getOp().toString();
            Object value = child.getValue();
            if ("custom_property_id".equals(field)) {
                if ("in".equals(child.getOp())) {
                    customPropertyIdsParams.addAll((List<String>) value);
                } else if ("like".equals(child.getOp()) || "=".equals(child.getOp())) {
                    customPropertyIdsParams.add(value.toString().replace("%", ""));
                }
                continue;
            }
            if ("time".equals(field)) {
                if (">".equals(op) || ">=".equals(op)) {
                    // The value is cast to Long, so a time bound given as an Integer throws
                    // ClassCastException.
                    startTime = (Long)value;
                } else if("<".equals(op) || "<=".equals(op)){
                    endTime = (Long)value;
                }
            }
        }
        List<String> entityIds = new ArrayList<>();
        List<String> customPropertyIds = new ArrayList<>();
        // Each combined id is split at its first underscore, and both lists are de-duplicated in
        // first-seen order. For example, [e1_p1, e1_p2, e2_p1] gives entities [e1, e2] and
        // properties [p1, p2]. Callers rebuild pairs as the full cross product of these two lists.
        for(String customPropertyIdsParam: customPropertyIdsParams){
            int index = customPropertyIdsParam.indexOf("_");
            String entityId = customPropertyIdsParam.substring(0, index );
            String customPropertyId = customPropertyIdsParam.substring(index+1);
            if (entityIds.indexOf(entityId) < 0) {
                entityIds.add(entityId);
            }
            if (customPropertyIds.indexOf(customPropertyId) < 0) {
                customPropertyIds.add(customPropertyId);
            }
        }

        return new Tuple4(entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * @param filter
     * @param countField
     * @param database
     * @param retentionPolicy
     * @param measurement
     * @param finalConditionList
     * @return
     */
    private String getCountSqlFromFilter(Filter filter, String countField, String database, String retentionPolicy, String measurement
            , List<List<String>> finalConditionList) {
        // Uses the same condition translation as getWhereSqlByFilter, except that in becomes one
        // anchored group: [a, b] gives ^(?:a|b)$, which matches the same values.
        measurement = String.format("%s.%s.%s", database, retentionPolicy, measurement);
        StringBuilder whereSql = new StringBuilder("where 1=1 ");
        if (filter != null) {
            Iterator iter = filter.iterator();
            while (iter.hasNext()) {
                Object filterOp = iter.next();
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                Object value = child.getValue();
                String op = child.getOp();
                if ("time".equals(field)) {
                    whereSql.append(String.format("and time %s %sms ", op, value));
                    continue;
                }
                String quotedField = quoteIdentifier(field);
                switch (op) {
                    case "=":
                    case "!=":
                    case ">":
                    case "<":
                    case ">=":
                    case "<=":
                        if (value instanceof String) {
                            whereSql.append(String.format("and %s %s '%s' ", quotedField,op, escapeStringLiteral((String) value)));
                        } else {
                            whereSql.append(String.format("and %s %s %s ", quotedField,op, value));
                        }
                        break;
                    case "in":
                        List<String> valueList = (List<String>) value;
                        String ps = valueList.stream().map(p -> escapeRegex(p)).collect(Collectors.joining("|"));
                        whereSql.append(String.format("and %s=~/^(?:%s)$/ ", quotedField,ps));
                        break;
                    case "like":
                        String valueStr = escapeRegex(value.toString().replace("%", ""));
                        whereSql.append(String.format("and %s=~/%s/ ", quotedField,valueStr));
                        break;
                    default:
                        throw new AppException(String.format("不支持的逻辑符号:%s", op));
                }
            }
        }

        // With no GROUP BY the statement returns a single row; queryCountByFilter reads its only
        // non-time column.
        return String.format("SELECT count(%s) FROM %s %s", countField, measurement, whereSql);
    }

    /**
     * 分组查询总数
     * @param filter
     * @param database
     * @param retentionPolicy
     * @param measurement
     * @param countFiled
     * @param groupByStr
     * @return
     */
    private String getCountGroupSqlFromFilter(Filter filter, String database, String retentionPolicy
            , String measurement, String countFiled, String groupByStr){
        // For example, countFiled current_value and groupByStr entity_id give "SELECT
        // count(current_value) as value FROM d.rp.m where 1=1 ... group by entity_id ".
        measurement = String.format("%s.%s.%s", database, retentionPolicy, measurement);
        String whereSql = getWhereSqlByFilter(filter);
        return String.format("SELECT count(%s) as value FROM %s %s group by %s ", countFiled, measurement, whereSql, groupByStr);
    }

    /**
     * 分组查询降采样
     * @param filter
     * @param database
     * @param retentionPolicy
     * @param measurement
     * @param beforeTime
     * @param groupBy
     * @param interval
     * @return
     */
    private String getGroupSqlFromFilter(Filter filter, String database, String retentionPolicy, String measurement, long beforeTime
            , String groupBy, String interval){
        // Uses the same condition translation as the count statement, but has no like branch, so a
        // like condition throws AppException here.
        measurement = String.format("%s.%s.%s", database, retentionPolicy, measurement);
        StringBuilder whereSql = new StringBuilder("where 1=1 ");
        if (filter != null) {
            Iterator iter = filter.iterator();
            while (iter.hasNext()) {
                Object filterOp = iter.next();
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                Object value = child.getValue();
                String op = child.getOp();
                if ("time".equals(field)) {
                    whereSql.append(String.format("and time %s %sms ", op, value));
                    continue;
                }
                String quotedField = quoteIdentifier(field);
                switch (op) {
                    case "=":
                    case "!=":
                    case ">":
                    case "<":
                    case ">=":
                    case "<=":
                        if (value instanceof String) {
                            whereSql.append(String.format("and %s %s '%s' ", quotedField,op, escapeStringLiteral((String) value)));
                        } else {
                            whereSql.append(String.format("and %s %s %s ", quotedField,op, value));
                        }
                        break;
                    case "in":
                        List<String> valueList = (List<String>) value;
                        String ps = valueList.stream().map(p -> escapeRegex(p)).collect(Collectors.joining("|"));
                        whereSql.append(String.format("and %s=~/^(?:%s)$/ ", quotedField,ps));
                        break;
                    default:
                        throw new AppException(String.format("不支持的逻辑符号:%s", op));
                }
            }
        }

        // Adds a strict time > beforeTime bound and buckets by interval. Each bucket keeps the
        // first current_value and the first qs; for example, interval 5m with groupBy
        // custom_property_id gives one row per 5-minute bucket per series.
        return String.format("select time, FIRST(current_value) as value,FIRST(qs) as qs  from %s  %s and time > %sms group by time(%s),%s "
                ,measurement, whereSql, beforeTime, interval, groupBy);
    }

    /**
     * 根据实体id列表，属性列表，时间列表 拼接sql中的where条件
     * @param entityIds
     * @param customPropertyIds
     * @param timeList
     * @return
     */
    private String getConditionSqlByTimeList(List<String> entityIds, List<String> customPropertyIds, List<Map<String, Object>> timeList){
        // InfluxQL counterpart of getFluxConditionByTimeList. It builds one clause per entity that
        // has windows, joins the clauses with or, and wraps them in parentheses. The result is an
        // empty string when no entity has windows.
        List<String> entityIdConditionList = new ArrayList<>();
        for(String entityId: entityIds){

            List<Map<String, Object>> timeByEntity = timeList.stream().filter(bean-> entityId.equals(bean.get("entity_id"))).collect(Collectors.toList());
            if (timeByEntity.size() == 0) {
                continue;
            }
            //entity_id + "_" + custom_property_id的列表
            List<String> entityCustomPropertyIds = new ArrayList<>();
            for(String customPropertyId: customPropertyIds){
                entityCustomPropertyIds.add(entityId + "_" + customPropertyId);
            }
            //时间条件
            List<String> timeConditionList = new ArrayList<>();
            for(Map<String, Object> timeItem: timeByEntity){
                // start_time and end_time must be Long values in milliseconds.
                Long startTimeByCondition = (Long)timeItem.get("start_time");
                Long endTimeByCondition = (Long)timeItem.get("end_time");
                String timeConditionItem = String.format("(time >= %sms and time < %sms)", startTimeByCondition, endTimeByCondition);
                timeConditionList.add(timeConditionItem);
            }
            String timeCondition = String.join(" or ", timeConditionList);

            // For example, entity e1 with windows [1000, 2000) and [5000, 6000) and properties p1,
            // p2 gives (custom_property_id =~/e1_p1|e1_p2/ and ((time >= 1000ms and time < 2000ms)
            // or (time >= 5000ms and time < 6000ms))).
            String pidCondition = entityCustomPropertyIds.stream().map(p -> escapeRegex(p)).collect(Collectors.joining("|"));

            String conditionByEntity = String.format("(custom_property_id =~/%s/ and (%s))", pidCondition, timeCondition);
            entityIdConditionList.add(conditionByEntity);

        }
        if (entityIdConditionList.size() > 0) {
            return String.format("(%s)", String.join(" or ", entityIdConditionList));
        }
        return "";
    }

    /**
     * 根据实体id列表，属性列表，时间列表 获取flux from where中的过滤条件，自定义属性id作为tag处理
     * @param entityIds
     * @param customPropertyIds
     * @param timeList
     * @return
     */
    private List<String> getFluxConditionByTimeList(List<String> entityIds, List<String> customPropertyIds, List<Map<String, Object>> timeList){
        // Builds one Flux predicate per entity found in timeList. Entities without windows get no
        // predicate, so their points never pass the filter.
        List<String> result = new ArrayList<>();
        for(String entityId: entityIds){

            List<Map<String, Object>> timeByEntity = timeList.stream().filter(bean-> entityId.equals(bean.get("entity_id"))).collect(Collectors.toList());
            if (timeByEntity.size() == 0) {
                continue;
            }

            //entity_id + "_" + custom_property_id的列表
            List<String> entityCustomPropertyIds = new ArrayList<>();
            for(String customPropertyId: customPropertyIds){
                // Uses exact equality on the combined tag, for example r.custom_property_id ==
                // "e1_p1". No regex escaping is applied.
                entityCustomPropertyIds.add(String.format("r.custom_property_id == \"%s\"", entityId + "_" + customPropertyId ));
            }
            String entityIdCustomPropertyIdCondition = String.join(" or ", entityCustomPropertyIds);
            //时间条件
            List<String> entityIdTimeList = new ArrayList<>();
            for (Map<String, Object> timeItem:timeByEntity) {

                Long startTimeByCondition = (Long)timeItem.get("start_time");
                // Window bounds are converted by DateUtil.toUtcStr and inserted unquoted, so that
                // form must be valid as a Flux time literal.
                String startTime = DateUtil.toUtcStr(startTimeByCondition);
                Long endTimeByCondition = (Long)timeItem.get("end_time");
                String endTime = DateUtil.toUtcStr(endTimeByCondition);
                String timeConditionItem = String.format("(r._time >= %s and r._time < %s )", startTime, endTime);
                entityIdTimeList.add(timeConditionItem);
            }

            String timeCondition = String.join(" or ", entityIdTimeList);
            // For e1 the predicate reads ((r.custom_property_id == "e1_p1" or ...) and ((r._time
            // >= T1 and r._time < T2 ) or ...)), so each id is kept only inside its own entity's
            // windows.
            String entityIdCondition = String.format("((%s) and (%s))", entityIdCustomPropertyIdCondition, timeCondition);
            result.add(entityIdCondition);

        }
        return result;
    }

    /**
     * 获取聚合函数sql;
     * @param database
     * @param retentionPolicy
     * @param measurement
     * @param method
     * @param field
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    private String getAggregationSql(String database,String retentionPolicy, String measurement, String method, String field
            , List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime){
        // Passes a null time list, so the plain id-regex branch below is always taken for these
        // callers.
        return getAggregationSql(database, retentionPolicy, measurement, method, field, entityIds, customPropertyIds,
                startTime, endTime, null);
    }

    /**
     * 获取聚合函数sql;
     * @param database
     * @param retentionPolicy
     * @param measurement
     * @param method
     * @param field
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @param timeList
     * @return
     */
    private String getAggregationSql(String database,String retentionPolicy, String measurement, String method, String field
            , List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList){

        String customPropertyIdCondition = "";
        // A blank policy becomes autogen. The service methods pass "" and rely on this default.
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }
        String finalMeasurement = String.format("%s.%s.%s", database, retentionPolicy, measurement);

        if(timeList == null || timeList.size() == 0){
            // The cross product of entities and properties is anchored and escaped. Empty lists
            // leave the builder empty, and the setLength(-1) below then throws, so both lists need
            // at least one element.
            StringBuilder sbPid = new StringBuilder();
            for (String entityId : entityIds) {
                for (String customPropertyId : customPropertyIds) {
                    sbPid.append("^").append(escapeRegex(entityId + "_" + customPropertyId)).append("$").append("|");
                }
            }
            sbPid.setLength(sbPid.length() - 1);
            customPropertyIdCondition = String.format("custom_property_id=~/%s/", sbPid);
        }else{
            //根据entity_id 自定义属性id，起始时间过滤
            customPropertyIdCondition = getConditionSqlByTimeList(entityIds, customPropertyIds, timeList);

        }

        String methodField = String.format("%s(%s)", method, field);
        // discount is not an InfluxQL function and is mapped to count(distinct(field)). For
        // example, values 1, 1, 2 give 2.
        if ("discount".equals(method)) {
            methodField = String.format("count(distinct(%s))", field);
        }
        // The column is always aliased value and grouped by custom_property_id, which is what
        // queryGroupBy and installAggregationResult expect. Only qs='good' points in [startTime,
        // endTime) are used.
        return String.format("select %s as value from %s where %s and time >= %sms  and time < %sms and qs='good' group by custom_property_id",
                methodField, finalMeasurement, customPropertyIdCondition, startTime, endTime);
    }

    /**
     * Runs a statement grouped by custom_property_id and returns one {tags, values} entry per
     * series. Only the first statement result is read, and every series must carry that tag, or
     * the split below throws.
     */
    private List<Map<String, Object>> queryGroupBy(String sql) {
        QueryResult results = influxDB.query(new Query(sql, db));
        Result oneResult = results.getResults().get(0);
        if (oneResult.getSeries() == null || oneResult.getSeries().size() == 0) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for(Series series: oneResult.getSeries()){
            Map<String, Object> resultByPropertyId = new HashMap<>();
            List<String> columns = series.getColumns();
            List<List<Object>> values = series.getValues();
            List<Map<String, Object>> resultByProperty = new ArrayList<>();
            //把tag放上
            Map<String, String> tags = series.getTags();
            //拆分tag为实体id和属性id
            String tagStr = MapUtils.getString(tags, "custom_property_id");
            // Splits only at the first underscore. Tag "e1_p_1" becomes entity_id=e1 and
            // custom_property_id=p_1, so property ids may contain underscores but entity ids
            // cannot.
            int eIndex = tagStr.indexOf("_");
            String entityId = tagStr.substring(0, eIndex );
            String propertyId = tagStr.substring(eIndex+1);
            // The series' own tag map is changed in place and reused as the output tags.
            // custom_property_id is overwritten with the property part only.
            tags.put("entity_id", entityId);
            tags.put("custom_property_id", propertyId);
            resultByPropertyId.put("tags", tags);
            // Each row becomes a column→value map, including the bucket or point time column
            // returned by the server.
            for (List<Object> value : values) {
                Map<String, Object> row = new HashMap<>();
                for (String column : columns) {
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

    /**
     * 获取mearsurement 对应的值类型：current_value 可能是数字类型
     * @param measurement
     * @param fields
     * @return
     */
    private Object parseCurrentValueByMeasurement(String measurement, Map<String, Object> fields) {
        // Coerces current_value to the Java type that matches the measurement, so each measurement
        // keeps one field type. For example, "3" for device_tag_value_int becomes Integer 3, and
        // any other measurement gets a String. MapUtils returns null when the value is missing or
        // cannot be converted.
        Object currentValue;
        switch (measurement) {
            case "device_tag_value_boolean":
                currentValue = MapUtils.getBoolean(fields, "current_value");
                break;
            case "device_tag_value_double":
                currentValue = MapUtils.getDouble(fields, "current_value");
                break;
            case "device_tag_value_int":
                currentValue = MapUtils.getInteger(fields, "current_value");
                break;
            default:
                currentValue = MapUtils.getString(fields, "current_value");
                break;
        }
        return currentValue;
    }

    /**
     * Service max: runs max(current_value) on the int and double measurements only, and merges
     * every series into flat rows {value, entity_id, custom_property_id, time=startTime}. Errors
     * are logged and give an empty list.
     */
    @SDK.MethodService(description = "max最大值")
    public List<Map<String,Object>> max(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        try {
            List<Map<String,Object>> result = new ArrayList<>();
            Set<String> measurements = new HashSet<>();
            measurements.add("device_tag_value_int");
            measurements.add("device_tag_value_double");
            for (String measurement : measurements) {
                // "" is passed as the retention policy and becomes autogen inside
                // getAggregationSql. Results from the two measurements are appended in HashSet
                // order.
                String sql = getAggregationSql(db,"", measurement, "max", "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
            return result;
        }catch (Exception e){
            logger.error("influxdbStore 查询max异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", rs.getIds(),entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    /**
     * Flattens queryGroupBy output. Each row is merged with its series tags, and tags overwrite
     * row keys with the same name. For example, {tags: {entity_id: e1, custom_property_id: p1},
     * values: [{time: t, value: 9}]} gives {value: 9, entity_id: e1, custom_property_id: p1, time:
     * startTime}.
     */
    private void installAggregationResult(List<Map<String, Object>> groupResult, List<Map<String, Object>> result, Long startTime) {
        // A null or empty group list adds nothing, so the caller's result list is left unchanged.
        if (Objects.isNull(groupResult) || groupResult.isEmpty()) {
            return;
        }
        for (Map<String, Object> groupMap : groupResult) {
            List<Map<String, Object>> values = (List<Map<String, Object>>) groupMap.get("values");
            if (values == null || values.size() == 0) {
                continue;
            }
            Map tagMap = (Map) groupMap.get("tags");

            for (Map<String, Object> valueItem : values) {
                Map<String, Object> tempMap = new HashMap<>();
                tempMap.putAll(valueItem);
                tempMap.putAll(tagMap);
                //influx查询的结果time可以不要
                tempMap.put("time", startTime);
                result.add(tempMap);
            }
        }
    }
    /**
     * Same flow as max using min, over the int and double measurements.
     */
    @SDK.MethodService(description = "min最小值")
    public List<Map<String,Object>> min(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String,Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try{
            for (String measurement : measurements) {
                String sql = getAggregationSql(db,"", measurement, "min", "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
            return result;
        }catch (Exception e){
            logger.error("influxdbStore 查询min异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", rs.getIds(),entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }
    /**
     * Uses InfluxQL mean, since avg is not an InfluxQL function name, over the int and double
     * measurements.
     */
    @SDK.MethodService(description = "avg平均值")
    public List<Map<String,Object>> avg(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String,Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try{
            for (String measurement : measurements) {
                String sql = getAggregationSql(db,"", measurement, "mean", "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
            return result;
        }catch (Exception e){
            logger.error("influxdbStore 查询avg异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", rs.getIds(),entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }
    /**
     * sum over the int and double measurements. Each series contributes one row stamped with
     * startTime.
     */
    @SDK.MethodService(description = "sum求和值")
    public List<Map<String,Object>> sum(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String,Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try{
            for (String measurement : measurements) {
                String sql = getAggregationSql(db,"", measurement, "sum", "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
            return result;
        }catch (Exception e){
            logger.error("influxdbStore 查询sum异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", rs.getIds(),entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }
    /**
     * first also works on strings and booleans, so all four measurements are read. Their results
     * are appended in HashSet order, not by measurement type.
     */
    @SDK.MethodService(description = "first第一条值")
    public List<Map<String,Object>> first(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String,Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try{
            for (String measurement : measurements) {
                String sql = getAggregationSql(db,"", measurement, "first", "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
            return result;
        }catch (Exception e){
            logger.error("influxdbStore 查询first异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", rs.getIds(),entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }
    /**
     * middle uses InfluxQL median over the numeric measurements, and errors give an empty list.
     */
    @SDK.MethodService(description = "middle中位数")
    public List<Map<String,Object>> middle(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        try{
            List<Map<String,Object>> result = new ArrayList<>();
            Set<String> measurements = new HashSet<>();
            measurements.add("device_tag_value_int");
            measurements.add("device_tag_value_double");
            for (String measurement : measurements) {
                String sql = getAggregationSql(db,"", measurement, "median", "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
            return result;
        }catch (Exception e){
            logger.error("influxdbStore 查询middle异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", rs.getIds(),entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }


    /**
     * last over all four measurements. getInitLastData and aggAdjacentByTimeList use it to seed
     * the previous value of each series, and searchTimeList calls it through the record set.
     */
    @SDK.MethodService(description = "last最后一条值")
    public List<Map<String,Object>> last(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String,Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try{
            for (String measurement : measurements) {
                String sql = getAggregationSql(db,"", measurement, "last", "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
            return result;
        }catch (Exception e){
            logger.error("influxdbStore 查询last异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", rs.getIds(),entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }

    }

    @SDK.MethodService(description = "count计数值")
    public List<Map<String,Object>> count(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        // Passing a null measurement counts across all four measurements. The count is taken on
        // the ts field, not on current_value. Unlike the sibling services, this one has no try
        // block, so query errors reach the caller.
        return countByMeasurement(rs, entityIds, customPropertyIds, startTime, endTime, null);
    }

    /**
     * Counts the distinct current_value values per series across all four measurements, via
     * count(distinct(current_value)).
     */
    @SDK.MethodService(description = "discount去重计数值")
    public List<Map<String,Object>> discount(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime){
        try{
            List<Map<String,Object>> result = new ArrayList<>();
            Set<String> measurements = new HashSet<>();
            measurements.add("device_tag_value_int");
            measurements.add("device_tag_value_double");
            measurements.add("device_tag_value_string");
            measurements.add("device_tag_value_boolean");
            for (String measurement : measurements) {
                String sql = getAggregationSql(db,"", measurement, "discount", "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
            return result;
        }catch (Exception e){
            logger.error("influxdbStore 查询discount异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", rs.getIds(),entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }

    }

    /**
     * distinct returns one row per distinct value, and every row is stamped with startTime. For
     * example, a series with values a, b, a gives two rows. aggStateByCondition uses this list to
     * know which states to count.
     */
    @SDK.MethodService(description = "去重值")
    public List<Map<String,Object>> distinct(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime){
        List<Map<String,Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try{
            for (String measurement : measurements) {
                String sql = getAggregationSql(db,"", measurement, "distinct", "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
            return result;
        }catch (Exception e){
            logger.error("influxdbStore 查询distinct异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", rs.getIds(),entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    @SDK.MethodService(description = "state状态聚合值")
    public List<Map<String,Object>> state(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime){
        // Runs state aggregation over the whole range with no window list, so only startTime and
        // endTime limit the data.
        return aggStateByCondition(rs, entityIds, customPropertyIds, startTime, endTime, null);
    }


    /**
     * spread, which is max minus min, over the numeric measurements. Each series gives one row
     * stamped with startTime.
     */
    @SDK.MethodService(description = "spread极差值")
    public List<Map<String,Object>> spread(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String,Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try{
            for (String measurement : measurements) {
                String sql = getAggregationSql(db,"", measurement, "spread", "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
            return result;
        }catch (Exception e){
            logger.error("influxdbStore 查询spread异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", rs.getIds(),entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    /************************************ 相邻和、差、积、变化率 ********************************************************/
    @SDK.MethodService(description = "相邻和")
    public List<Map<String,Object>> adjacentSum(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        // Each adjacent* service runs adjacentData with a different AdjacentType. The arithmetic
        // itself lives in AdjacentUtils.getAdjacent.
        return adjacentData(rs, AdjacentType.ADJACENT_SUM, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "相邻差")
    public List<Map<String,Object>> adjacentDiff(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return adjacentData(rs, AdjacentType.ADJACENT_DIFF, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "相邻和")
    public List<Map<String,Object>> adjacentMulti(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return adjacentData(rs, AdjacentType.ADJACENT_MULTI, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "相邻和")
    public List<Map<String,Object>> adjacentDiffRate(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return adjacentData(rs, AdjacentType.ADJACENT_DIFF_RATE, entityIds, customPropertyIds, startTime, endTime);
    }

    /************************************ 相邻和、差、积、变化率 end********************************************************/
    /************************************  分页查询 begin********************************************************/
    @SDK.MethodService(description = "查询历史工况，分页查询")
    public List<Map<String, Object>> searchDataPage(RecordSet rs, String measurement, List<String> entityIds, List<String> customPropertyIds
            , Long startTime, Long endTime, Integer limit, Integer offset){
        //实体id+属性id列表
        List<String> finalCustomPropertyIds = new ArrayList<>();
        // Builds the full entity×property cross product of combined ids, which getQuerySql then
        // matches with an anchored regex.
        for (String entityId : entityIds) {
            for (String customPropertyId : customPropertyIds) {
                String finalCustomPropertyId = entityId + "_" + customPropertyId;
                finalCustomPropertyIds.add(finalCustomPropertyId);
            }
        }

        // Returns one page from a single measurement, in ascending time order, with limit and
        // offset applied as given.
        String sql = getQuerySql(measurement, finalCustomPropertyIds, startTime, endTime, limit, offset);
        // The statement has no GROUP BY, so every matching series arrives in the one series that
        // query reads.
        List<Map<String, Object>> queryList = query(rs, sql);
        if (queryList == null || queryList.size() == 0) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> item : queryList) {
            // The combined id is split at its first underscore, and the server's time string is
            // turned into epoch milliseconds by DateUtil.utcStrToMillis.
            String customPropertyId = (String) item.get("custom_property_id");
            Map<String, Object> resultItem = new HashMap<>();
            resultItem.put("current_value", item.get("current_value"));
            int customPropertyIdIndex = customPropertyId.indexOf("_");
            resultItem.put("entity_id", customPropertyId.substring(0, customPropertyIdIndex));
            resultItem.put("custom_property_id", customPropertyId.substring(customPropertyIdIndex + 1));
            resultItem.put("time", DateUtil.utcStrToMillis(item.get("time").toString()));
            result.add(resultItem);
        }
        return result;
    }

    /**
     * Returns the two numeric measurements that the adjacent calculations read, as a new list on
     * every call.
     */
    @SDK.MethodService(description = "相邻和、差、积、变化率，分页查询")
    public List<String> getAdjacentMeasurements(RecordSet rs){
        List<String> measurements = new ArrayList<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");

        return measurements;
    }


    /**
     * Computes a value for each raw point relative to the previous point of the same series. It
     * pages through each numeric measurement in time order and applies
     * AdjacentUtils.getAdjacent(type, previous, current). For example, with a seed of 10 and
     * points 12 then 15, the calls get (10, 12) and then (12, 15). A series without a seed passes
     * null as previous.
     */
    private List<Map<String, Object>> adjacentData(RecordSet rs, AdjacentType adjacentType, List<String> entityIds
            , List<String> customPropertyIds, Long startTime, Long endTime){
        try {
            //实体id+属性id列表
            List<String> finalCustomPropertyIds = new ArrayList<>();
            for (String entityId : entityIds) {
                for (String customPropertyId : customPropertyIds) {
                    String finalCustomPropertyId = entityId + "_" + customPropertyId;
                    finalCustomPropertyIds.add(finalCustomPropertyId);
                }
            }

            Set<String> measurements = new HashSet<>();
            measurements.add("device_tag_value_int");
            measurements.add("device_tag_value_double");

            // Previous values start as each series' last value in the 30 days before startTime,
            // keyed by combined id, the same form as the raw tag in the query rows.
            Map<String, Double> preCustomPropertyIdValue = getInitLastData(rs, entityIds, customPropertyIds, startTime);
            List<Map<String, Object>> result = new ArrayList<>();
            for (String measurement : measurements) {
                Integer limit = 5000;
                Integer offset = 0;
                Boolean hasNext = true;
                // Paging stops when a page is shorter than 5000 rows. A page of exactly 5000 rows
                // triggers one more query, which may return nothing.
                while (hasNext) {
                    String sql = getQuerySql(measurement, finalCustomPropertyIds, startTime, endTime, limit, offset);
                    List<Map<String, Object>> queryList = query(rs, sql);
                    if (queryList == null) {
                        queryList = new ArrayList<>();
                    }
                    if(queryList.size() < limit){
                        hasNext = false;
                    }
                    // The previous value is updated after every point, so each point is paired
                    // with its immediate predecessor across page boundaries as well.
                    for (Map<String, Object> item : queryList) {
                        String customPropertyId = (String)item.get("custom_property_id");
                        // Values are parsed as double, so points from the int and double
                        // measurements go through the same arithmetic.
                        Double currentValue = Double.parseDouble(item.get("current_value").toString());
                        Map<String, Object> resultItem = new HashMap<>();
                        //相邻计算
                        resultItem.put("value",  AdjacentUtils.getAdjacent(adjacentType, preCustomPropertyIdValue.get(customPropertyId), currentValue));

                        // split with limit 2 keeps any further underscores in the property part.
                        String[] customPropertyIdPart = customPropertyId.split("_", 2);
                        resultItem.put("entity_id", customPropertyIdPart[0]);
                        resultItem.put("custom_property_id", customPropertyIdPart[1]);

                        resultItem.put("time", DateUtil.utcStrToMillis(item.get("time").toString()));
                        result.add(resultItem);
                        //更新上一个数值
                        preCustomPropertyIdValue.put(customPropertyId, currentValue);
                    }
                    //下一页
                    offset += limit;
                }

            }
            return result;
        }catch (Exception e){
            logger.error("influxdbStore 查询{}异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",adjacentType.getFunctionName(),
                    rs.getIds(),entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    /**
     * 相邻计算的初始值：查询startTime前一个月内的最后一条数据
     * @param rs
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @return
     */
    @SDK.MethodService(description = "获取指定时间、物实体下的属性的last值，只查最近一个月")
    public Map getInitLastData(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime) {
        Map<String, Double> preCustomPropertyIdValue = new HashMap<>();
        // 30 days is 2592000000 ms. For example, startTime 1700000000000 gives a window starting
        // at 1697408000000.
        Long beforeOneMonth = startTime - 30L * 24 * 60 * 60 * 1000;
        // last() also reads the string and boolean measurements, and every non-null value below is
        // parsed as a double.
        List<Map<String, Object>> lastData = last(rs, entityIds, customPropertyIds, beforeOneMonth, startTime);
        if(lastData != null){
            for (Map<String, Object> dataItem : lastData) {
                // Series whose last value is null are left out of the map, so their first point
                // later gets a null previous.
                if (dataItem.get("value") == null) {
                    continue;
                }
                // The key is rebuilt as entity_property, matching the raw custom_property_id in
                // getQuerySql rows.
                String finalCustomPropertyId = dataItem.get("entity_id") + "_" + dataItem.get("custom_property_id");
                Double value = Double.parseDouble(dataItem.get("value").toString());
                preCustomPropertyIdValue.put(finalCustomPropertyId, value);
            }
        }
        return preCustomPropertyIdValue;
    }

    /**
     * 获取流表查询sql
     * @param measurement
     * @param finalCustomPropertyIds
     * @param startTime
     * @param endTime
     * @param limit
     * @param offset
     * @return
     */
    private String getQuerySql(String measurement, List<String> finalCustomPropertyIds, Long startTime, Long endTime, Integer limit, Integer offset){
        // Always reads the default database with the autogen policy, whatever the caller's other
        // settings are.
        String database = db;
        String retentionPolicy = "autogen";
        String finalMeasurement = String.format("%s.%s.%s", database, retentionPolicy, measurement);
        // Gives an anchored, escaped alternation, for example ^e1_p1$|^e1_p2$, so ids that share a
        // prefix do not match each other.
        String customPropertyIdsCondition = finalCustomPropertyIds.stream().map(customPropertyId -> "^"+escapeRegex(customPropertyId)+"$").collect(Collectors.joining("|"));
        //时间条件
        String whereSql = String.format("where custom_property_id=~/%s/ and time >= %sms and time < %sms", customPropertyIdsCondition, startTime, endTime);
        String limitStr = String.format(" LIMIT %s OFFSET %s", limit, offset);
        // Ascending time order lets the adjacent calculations pair each point with its
        // predecessor. Without a GROUP BY, all series arrive interleaved in that one order.
        String orderBy = "order by time  ";
        // Only the tag and value are selected, and the server adds the time column on its own.
        return String.format("SELECT custom_property_id,current_value FROM %s %s %s %s", finalMeasurement, whereSql, orderBy, limitStr);
    }
    /************************************  分页查询 end********************************************************/


    /************************************ 时间 ********************************************************/
    @SDK.MethodService(description = "maxByTime按时间间隔最大值")
    public List<Map<String,Object>> maxByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                              Integer interval, Long startTime, Long endTime) {
        // Each *ByTime service passes its InfluxQL function name to aggregationByTime: avg maps to
        // mean and middle to median. interval is a number of seconds.
        return aggregationByTime(rs, "max", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "minByTime按时间间隔最小值")
    public List<Map<String,Object>> minByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                              Integer interval, Long startTime, Long endTime) {
        return aggregationByTime(rs, "min", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "sumByTime按时间间隔求和值")
    public List<Map<String,Object>> sumByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                              Integer interval, Long startTime, Long endTime) {
        return aggregationByTime(rs, "sum", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "avgByTime按时间间隔求和值")
    public List<Map<String,Object>> avgByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                              Integer interval, Long startTime, Long endTime) {
        return aggregationByTime(rs, "mean", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "firstByTime按时间间隔第一条值")
    public List<Map<String,Object>> firstByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                                Integer interval, Long startTime, Long endTime) {
        return aggregationByTime(rs, "first", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "middleByTime按时间间隔中位数")
    public List<Map<String,Object>> middleByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                                 Integer interval, Long startTime, Long endTime) {
        return aggregationByTime(rs, "median", interval, entityIds, customPropertyIds, startTime, endTime);
    }


    @SDK.MethodService(description = "lastByTime按时间间隔最后一条值")
    public List<Map<String,Object>> lastByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                               Integer interval, Long startTime, Long endTime) {
        return aggregationByTime(rs, "last", interval, entityIds, customPropertyIds, startTime, endTime);

    }

    @SDK.MethodService(description = "countByTime按时间间隔计数值")
    public List<Map<String,Object>> countByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                                Integer interval, Long startTime, Long endTime) {
        // count and discount both also read the string and boolean measurements, as
        // aggregationByTime decides from the method name.
        return aggregationByTime(rs, "count",interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "spreadByTime按时间间隔极差值")
    public List<Map<String,Object>> spreadByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                                 Integer interval, Long startTime, Long endTime) {
        return aggregationByTime(rs, "spread", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "discountByTime按时间间隔去重计数值")
    public List<Map<String,Object>> discountByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                                   Integer interval, Long startTime, Long endTime) {
        return aggregationByTime(rs, "discount",interval, entityIds, customPropertyIds, startTime, endTime);
    }
    /************************************ 时间 end******************************************************/


    /************************************ 实体+时间组合查询 ******************************************************/
    @SDK.MethodService(description = "searchTimeList查询条件滤波范围")
    public List<Map<String, Object>> searchTimeList(RecordSet rs, List<String> entityIds, String condition, Long startTime, Long endTime){
        // Turns a condition expression into time windows. It takes each referenced property's last
        // value before startTime, then every state run start in [startTime, endTime). The merged
        // list goes to the iiot_poland model's parsePolandList, which returns windows with
        // start_time and end_time.
        List<Map<String, Object>> result = new ArrayList<>();
        if (StringUtils.isBlank(condition)) {
            return result;
        }
        // The property ids are the fields referenced in the condition, and they are queried for
        // every given entity.
        Filter filter = Filter.parse(condition);
        List<String> propertyIds = FilterUtils.getAllConditionFields(filter);
        List<Map<String, Object>> propertyStateList = new ArrayList<>();
        try {
            //取起始时间点之前的最后一个值
            List<Map<String, Object>> lastPropertyData = (List<Map<String, Object>>) rs.call("last", entityIds, propertyIds, 0L, startTime);
            if (lastPropertyData != null && lastPropertyData.size() > 0) {
                // Seed rows are stamped startTime−1, for example 1699999999999 for startTime
                // 1700000000000, so they come before any state inside the range.
                for(Map<String, Object> propertyItem: lastPropertyData){
                    //时间置为起始时间的前一毫秒
                    propertyItem.put("time", startTime - 1);
                }
                propertyStateList.addAll(lastPropertyData);
            }

            //再查一次state的
            List<Map<String, Object>> statePropertyData = (List<Map<String, Object>>) rs.call("state", entityIds, propertyIds, startTime, endTime);
            // State rows keep the time of their run start and carry a duration, while the seed
            // rows carry none.
            if (statePropertyData != null && statePropertyData.size() > 0) {
                for (Map<String, Object> propertyItem : statePropertyData) {
                    Object time = propertyItem.get("time");
                    propertyItem.put("time", time);
                }
                propertyStateList.addAll(statePropertyData);
            }

        }catch (Exception e){
            // Errors are logged without the exception object, and an empty list is returned.
            logger.error("条件滤波异常, 实体id:{}, 条件：{}, 开始时间:{}, 结束时间:{}", entityIds, condition, startTime, endTime);
            return new ArrayList<>();
        }

        if (propertyStateList.size() == 0) {
            return new ArrayList<>();
        }
        // endTime is passed so the evaluator knows where the range ends.
        List<Map<String, Object>> timeList = (List<Map<String, Object>>) rs.getMeta().get("iiot_poland").call("parsePolandList", condition, propertyStateList, endTime);
        if (timeList.size() > 0) {
            // A window with a start but no end is still open when the range ends, so it is closed
            // at endTime. For example, {start_time: 1700000500000} becomes [1700000500000,
            // endTime).
            for(Map<String, Object> timeItem: timeList){
                //有开始时间，没有结束时间
                if (timeItem.get("start_time") != null && timeItem.get("end_time") == null) {
                    timeItem.put("end_time", endTime);
                }
            }
            return timeList;
        }
        return new ArrayList<>();
    }

    /**
     * Each *ByTimeList service aggregates only the points that fall inside each entity's windows,
     * usually those from searchTimeList, using one Flux query in aggByTimeList.
     */
    @SDK.MethodService(description = "maxByTimeList查询条件滤波最大值")
    public List<Map<String,Object>> maxByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                        Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        return aggByTimeList(rs, "max", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @SDK.MethodService(description = "minByTimeList查询条件滤波最小值")
    public List<Map<String,Object>> minByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                                  Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        return aggByTimeList(rs, "min", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @SDK.MethodService(description = "sumByTimeList查询条件滤波求和值")
    public List<Map<String,Object>> sumByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                                  Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        return aggByTimeList(rs, "sum", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @SDK.MethodService(description = "avgByTimeList查询条件滤波平均值")
    public List<Map<String,Object>> avgByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                                  Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        return aggByTimeList(rs, "mean", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @SDK.MethodService(description = "firstByTimeList查询条件滤波首条值")
    public List<Map<String,Object>> firstByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                                    Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        return aggByTimeList(rs, "first", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @SDK.MethodService(description = "lastByTimeList查询条件滤波最后一条值")
    public List<Map<String,Object>> lastByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                                    Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        return aggByTimeList(rs, "last", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @SDK.MethodService(description = "spreadByTimeList查询条件滤波极差值")
    public List<Map<String,Object>> spreadByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                                   Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        return aggByTimeList(rs, "spread", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @SDK.MethodService(description = "middleByTimeList查询条件滤波极中位数值")
    public List<Map<String,Object>> middleByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                                     Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        // median, count and discount check for an empty window list here as well; aggByTimeList
        // repeats the same check.
        if(timeList == null || timeList.size() == 0){
            return new ArrayList<>();
        }
        return aggByTimeList(rs, "median", entityIds, customPropertyIds, startTime, endTime, timeList);

    }

    @SDK.MethodService(description = "countByTimeList查询条件滤波极计数值")
    public List<Map<String,Object>> countByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                                    Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        if(timeList == null || timeList.size() == 0){
            return new ArrayList<>();
        }
        return aggByTimeList(rs, "count", entityIds, customPropertyIds, startTime, endTime, timeList);
    }


    @SDK.MethodService(description = "discountByTimeList查询条件滤波极去重计数值")
    public List<Map<String,Object>> discountByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                                       Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        if(timeList == null || timeList.size() == 0){
            return new ArrayList<>();
        }
        return aggByTimeList(rs, "discount", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @SDK.MethodService(description = "varianceByTimeList查询条件滤波极方差值")
    public List<Map<String,Object>> varianceByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                                       Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        // variance is passed as the Flux function name, over the numeric measurements only.
        return aggByTimeList(rs, "variance", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @SDK.MethodService(description = "standardByTimeList查询条件滤波极标准差值")
    public List<Map<String,Object>> standardByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                                       Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        // The Flux function for standard deviation is stddev, again over the numeric measurements
        // only.
        return aggByTimeList(rs, "stddev", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @SDK.MethodService(description = "stateByTimeList查询条件滤波极状态聚合值")
    public List<Map<String,Object>> stateByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                                       Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        // An empty window list returns early. Any exception from the state aggregation is logged,
        // and an empty list is returned.
        if(timeList == null || timeList.size() == 0){
            return new ArrayList<>();
        }
        try {
            return aggStateByCondition(rs, entityIds, customPropertyIds, startTime, endTime, timeList);
        }catch (Exception e){
            logger.error("influxdbStore 查询stateByTimeList异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", rs.getIds(),entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }


    @SDK.MethodService(description = "adjacentSumByTimeList查询条件滤波极 相邻和值")
    public List<Map<String,Object>> adjacentSumByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                                    Long startTime, Long endTime, List<Map<String, Object>> entityIdTimeList) {
        // Windowed adjacent sum. Only points inside an entity's windows are computed, and they are
        // paired with the last point kept before them.
        return aggAdjacentByTimeList(rs, AdjacentType.ADJACENT_SUM, entityIds, customPropertyIds, startTime, endTime, entityIdTimeList);

    }

    @SDK.MethodService(description = "adjacentDiffByTimeList查询条件滤波极 相邻差值")
    public List<Map<String,Object>> adjacentDiffByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                                     Long startTime, Long endTime, List<Map<String, Object>> entityIdTimeList) {
        return aggAdjacentByTimeList(rs, AdjacentType.ADJACENT_DIFF, entityIds, customPropertyIds, startTime, endTime, entityIdTimeList);
    }


    @SDK.MethodService(description = "adjacentMultiByTimeList查询条件滤波极 相邻差值")
    public List<Map<String,Object>> adjacentMultiByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                                     Long startTime, Long endTime, List<Map<String, Object>> entityIdTimeList) {
        return aggAdjacentByTimeList(rs, AdjacentType.ADJACENT_MULTI, entityIds, customPropertyIds, startTime, endTime, entityIdTimeList);

    }

    @SDK.MethodService(description = "adjacentDiffRateByTimeList查询条件滤波极 相邻变化率值")
    public List<Map<String,Object>> adjacentDiffRateByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                                     Long startTime, Long endTime, List<Map<String, Object>> entityIdTimeList) {
        return aggAdjacentByTimeList(rs, AdjacentType.ADJACENT_DIFF_RATE, entityIds, customPropertyIds, startTime, endTime, entityIdTimeList);

    }

    /**
     * 查询条件滤波极最大值、最小值、平均值、标准差、中位数、最后一条值、首条值、极差值，连续时间列表
     * @param rs
     * @param function
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @param timeList
     * @return
     */
    private List<Map<String,Object>> aggByTimeList(RecordSet rs, String function, List<String> entityIds, List<String> customPropertyIds,
                                                Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        // Without windows no point can pass the filter, so an empty list is returned without
        // contacting the server.
        if(timeList == null || timeList.size() == 0){
            return new ArrayList<>();
        }
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        // first, last, count and discount also read the string and boolean measurements.
        // Numeric-only functions stay on int and double.
        if ("first".equals(function) || "last".equals(function) || "count".equals(function) || "discount".equals(function)) {
            measurements.add("device_tag_value_string");
            measurements.add("device_tag_value_boolean");
        }
        //flux函数方式
        //时间条件
        List<String> entityIdCustomPropertyIdCondition = getFluxConditionByTimeList(entityIds, customPropertyIds, timeList);

        InfluxDBClient client = null;
        String query = null;
        try {
            //定义状态query
            client = InfluxDBClientFactory.createV1(dbUrl, dbUsername, dbPassword.toCharArray(), db, "autogen");
            //来自哪个表
            List<String> measurementFilterList = new ArrayList<>();

            for(String measurement: measurements){
                String measurementFilter = String.format("r._measurement ==\"%s\"", measurement);
                measurementFilterList.add(measurementFilter);

            }

            // The measurement predicates are joined with or, in HashSet order.
            String filterMeasurement = String.join(" or ", measurementFilterList);
            String filterCustomPropertyId = String.join(" or ", entityIdCustomPropertyIdCondition);
            //聚合函数
            String methodFunction = String.format("|> %s()", function);

            // discount becomes distinct() followed by count(), which gives the number of distinct
            // values per group.
            if ("discount".equals(function)) {
                methodFunction = "|> distinct() |> count()";
            }

            //flux方式查询
            query = String.format("from(bucket: \"%s/%s\") |> range(start: %s, stop: %s) |> filter(fn:(r) => (%s) and (%s) and r._field==\"current_value\") " +
                            "|> group(columns: [\"custom_property_id\"]) %s  ",
                    db, "autogen", startTime/1000,endTime/1000, filterMeasurement, filterCustomPropertyId ,methodFunction);

            // The pipeline covers the range in epoch seconds, filters by measurement, windows and
            // the current_value field, then groups by custom_property_id so each combined id gets
            // one table. The aggregate runs per table, and parseFluxAgg turns the tables into rows
            // using startTime.
            List<FluxTable> tables = client.getQueryApi().query(query);
            return (List<Map<String, Object>>) rs.getMeta().get("iiot_influxdb_flux").call("parseFluxAgg", tables, startTime);


        } catch (Exception e) {
            // Errors are logged with the query text, and the still-empty result list is returned.
            logger.error("influxdb服务，查询异常, entityIds:{}, customPropertyIds:{}, sql：{}", entityIds, customPropertyIds, query, e);
        } finally {
            if(client != null) {
                try{
                    client.close();
                }catch (Exception e){
                    logger.error("influxdb服务，state函数的client关闭异常", e);
                }

            }
        }

        return result;
    }

    /**
     * 查询
     * @param rs
     * @param method
     * @param interval
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    private List<Map<String,Object>> aggregationByTime(RecordSet rs, String method, Integer interval, List<String> entityIds, List<String> customPropertyIds,
                                                       Long startTime, Long endTime){
        // Runs one InfluxQL statement per measurement, bucketed by interval seconds and grouped by
        // custom_property_id.
        try {
            List<Map<String, Object>> result = new ArrayList<>();
            Set<String> measurements = new HashSet<>();
            measurements.add("device_tag_value_int");
            measurements.add("device_tag_value_double");
            // count, discount, first and last also apply to the string and boolean measurements.
            List<String> otherMethod = Arrays.asList("count","discount","first","last");
            if (otherMethod.contains(method)) {
                measurements.add("device_tag_value_string");
                measurements.add("device_tag_value_boolean");

            }

            StringBuilder sbPid = new StringBuilder();
            for (String entityId : entityIds) {
                for (String customPropertyId : customPropertyIds) {
                    sbPid.append("^").append(escapeRegex(entityId + "_" + customPropertyId)).append("$").append("|");
                }
            }
            // Removes the trailing '|'. Empty entity or property lists leave the builder empty,
            // and setLength(-1) then throws, which the catch block turns into an empty result.
            sbPid.setLength(sbPid.length() - 1);
            //time(interval s) 代表数据分组间隔
            String methodField = String.format("%s(current_value)", method);
            if ("discount".equals(method)) {
                methodField = "count(distinct(current_value))";
            }
            for (String measurement : measurements) {
                String finalMeasurement = getFinalMeasurement(db, "", measurement);
                // For example, method max with interval 60 gives "select max(current_value) as
                // value from d.autogen.device_tag_value_int where custom_property_id =~/^e1_p1$/
                // and qs='good' and time >= ...ms  and time < ...ms group by
                // time(60s),custom_property_id". No fill is given, so buckets without data come
                // back with a null value.
                String sql = String.format("select %s as value from %s where custom_property_id =~/%s/ and qs='good' and time >= %sms  and time < %sms group by time(%ss),custom_property_id",
                        methodField, finalMeasurement, sbPid, startTime, endTime, interval);
                List<Map<String, Object>> temps = queryGroupBy(sql);
                if(CollectionUtils.isEmpty(temps)){
                    continue;
                }
                for(Map<String, Object> groupMap : temps){
                    List<Map<String, Object>> valueMap = (List<Map<String, Object>>)groupMap.get("values");
                    if(valueMap == null || valueMap.size() == 0){
                        continue;
                    }
                    Map tagMap = (Map)groupMap.get("tags");
                    for(Map<String, Object> valueItem: valueMap){
                        Map<String, Object> tempMap = new HashMap<>();
                        tempMap.putAll(tagMap);
                        // Unlike installAggregationResult, each bucket keeps its own time,
                        // formatted by DateUtil.formatHistoryDateTime from the server's time
                        // string.
                        tempMap.put("time", DateUtil.formatHistoryDateTime((String)valueItem.get("time")));
                        tempMap.put("value",valueItem.get("value"));
                        result.add(tempMap);
                    }
                }
            }
            return result;
        } catch (Exception e) {
            // The exception object is not logged, and an empty list is returned.
            logger.error("influxdbStore查询 id：:{}, 实体id:{},属性id:{}, 开始时间:{}, 结束时间:{}",rs.getIds(), entityIds, customPropertyIds, startTime, endTime);
            return new ArrayList<>();
        }
    }


    /**
     * Builds an anchored cross product of entity×property ids. A null measurement then makes
     * aggCountByCondition count all four measurements.
     */
    private List<Map<String,Object>> countByMeasurement(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                              Long startTime, Long endTime, String measurement) {
        StringBuilder sbPid = new StringBuilder();
        for (String entityId : entityIds) {
            for (String customPropertyId : customPropertyIds) {
                sbPid.append("^").append(escapeRegex(entityId + "_" + customPropertyId)).append("$").append("|");
            }
        }
        sbPid.setLength(sbPid.length() - 1);
        String customPropertyIdCondition = String.format("custom_property_id=~/%s/", sbPid);
        return aggCountByCondition(rs, startTime, endTime, customPropertyIdCondition, measurement);
    }

    /**
     * count
     * @param rs
     * @param startTime
     * @param endTime
     * @param customPropertyIdCondition
     * @return
     */
    private List<Map<String, Object>> aggCountByCondition(RecordSet rs, Long startTime, Long endTime, String customPropertyIdCondition) {
        return aggCountByCondition(rs, startTime, endTime, customPropertyIdCondition, null);
    }

    /**
     * @param rs
     * @param startTime
     * @param endTime
     * @param customPropertyIdCondition
     * @param measurement  measurement有为空的情况，则所有类型查询，否则只查相应表
     * @return
     */
    private List<Map<String, Object>> aggCountByCondition(RecordSet rs, Long startTime,
                                                          Long endTime, String customPropertyIdCondition, String measurement) {
        // A blank measurement counts all four measurements; otherwise only the named one is
        // counted.
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        if (StringUtils.isNotBlank(measurement)) {
            measurements.add(measurement);
        } else {
            measurements.add("device_tag_value_string");
            measurements.add("device_tag_value_boolean");
            measurements.add("device_tag_value_int");
            measurements.add("device_tag_value_double");
        }
        for (String measurementItem : measurements) {
            String finalMeasurement = getFinalMeasurement(db, "", measurementItem);
            // Counts the ts field of qs='good' points per series. For example: "select count(ts)
            // as value from d.autogen.device_tag_value_int where custom_property_id=~/^e1_p1$/
            // and qs='good' and time >= ...".
            String sql = String.format("select count(ts) as value from %s where %s  and qs='good' and time >= %sms  " +
                            "and time < %sms group by custom_property_id",
                    finalMeasurement, customPropertyIdCondition, startTime, endTime);
            List<Map<String, Object>> temps = queryGroupBy(sql);
            if (CollectionUtils.isEmpty(temps)) {
                continue;
            }

            // The count rows are flattened and stamped with startTime, so every series contributes
            // one row per measurement where it has points.
            installAggregationResult(temps, result, startTime);
        }
        return result;
    }

    private List<Map<String, Object>> aggDisCountByCondition(RecordSet rs, Long startTime, Long endTime, String customPropertyIdCondition){
        List<Map<String, Object>> result = new ArrayList<>();

        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        for (String measurement : measurements) {
            String sql = String.format("select custom_property_id,count(current_value) as procount from (select distinct current_value,custom_property_id  from %s where %s and qs='good' and time >= %sms  and time < %sms) group by custom_property_id", measurement, customPropertyIdCondition, startTime, endTime);
            List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", sql);
            if(CollectionUtils.isEmpty(temps)){
                continue;
            }
            for(Map<String, Object> temp : temps){
                String tempStr = (String)temp.get("custom_property_id");
                String[] parts = tempStr.split("_", 2);
                String entityId = parts[0];
                String customPropertyId = parts[1];
                Object procount = temp.get("procount");
                Map<String, Object> map = new HashMap<>();
                map.put("entity_id", entityId);
                map.put("custom_property_id", customPropertyId);
                map.put("value", procount);
                map.put("time", startTime);
                result.add(map);
            }
        }

        return result;
    }


    /**
     * state函数:flux语法
     * @param rs
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @param timeList
     * @return
     */
    private List<Map<String, Object>> aggStateByCondition(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList){
        // Finds where each series enters each of its values and how long it stays. distinct()
        // first lists each series' possible values. Flux stateCount then adds one counter column
        // per (series, value) that equals 1 on the first point of each run of that value. Keeping
        // rows where any counter is 1 leaves only the run starts, which getStateResultByFlux turns
        // into durations.
        List<Map<String, Object>> result = new ArrayList<>();
        List<Map<String, Object>> distinctResult = distinct(rs, entityIds, customPropertyIds, startTime, endTime);
        // A series with no distinct values has no states to count, and with none at all nothing is
        // queried.
        if(distinctResult == null || distinctResult.size() == 0){
            return new ArrayList<>();
        }
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");

        List<String> measurementList = new ArrayList<>();
        for(String measurement: measurements){
            measurementList.add(String.format("r._measurement ==\"%s\"", measurement));
        }
        String measurementFilter = String.join(" or ",measurementList);

        InfluxDBClient client = null;
        String sql = null;
        try{
            //定义状态query
            client = InfluxDBClientFactory.createV1(dbUrl, dbUsername, dbPassword.toCharArray(), db, "autogen");

            List<String> customPropertyIdList = new ArrayList<>();

            StringBuilder stateCountBuilder = new StringBuilder();
            //count的字段
            List<String> countColList = new ArrayList<>();

            // Distinct rows are grouped by combined id, so each series' list holds its possible
            // values.
            Map<String, List<Map<String, Object>>> entityIdPropertyIdStatusMap = distinctResult.stream().collect(Collectors.groupingBy(map->map.get("entity_id") + "_" + map.get("custom_property_id")));

            // Each Flux query carries at most 30 stateCount columns, so the conditions are cut
            // into parts that are queried one after another.
            int partCount = 30;
            List<Map<String, Object>> colPartList = new ArrayList<>();

            for (String entityId : entityIds) {
                //解析每个实体每个属性的值
                for (String customPropertyId : customPropertyIds){
                    String entityIdCustomPropertyId = entityId + "_" + customPropertyId;
                    // Pairs with no values in the range are skipped, so no stateCount or id
                    // predicate is built for them.
                    if (!entityIdPropertyIdStatusMap.containsKey(entityIdCustomPropertyId)) {
                        continue;
                    }
                    String customPropertyIdCondition = String.format("r.custom_property_id ==\"%s\"", entityIdCustomPropertyId);
                    customPropertyIdList.add(customPropertyIdCondition);

                    List<Map<String, Object>> statusList = entityIdPropertyIdStatusMap.get(entityIdCustomPropertyId);
                    for (Map<String, Object> statusMap : statusList) {
                        Object value = statusMap.get("value");
                        String rValue = null;
                        // String values are double-quoted for Flux, while numbers and booleans are
                        // printed bare. For example, "on" becomes "\"on\"" and 1.5 stays 1.5.
                        if (value instanceof String) {
                            rValue = String.format("\"%s\"", value);
                        } else {
                            rValue = value.toString();
                        }

                        // Gives a column name per series and value, for example col_e1_p1_1.5.
                        // Dots are then replaced, giving col_e1_p1_1_5, so the name works as a
                        // Flux record field.
                        String countCol = "col_" +  entityIdCustomPropertyId+"_"+rValue;
                        countCol = countCol.replace(".", "_");
                        stateCountBuilder.append("|> stateCount(fn:(r) => r._field==\"current_value\" and r.custom_property_id == \"" + entityIdCustomPropertyId + "\" and r._value==" + rValue + ",column: \"" + countCol + "\") ");
                        countColList.add(String.format("r.%s==1", countCol));

                        //条件过多时分批执行
                        if (countColList.size() >= partCount) {
                            //stateCount分开查询
                            Map<String, Object> partData = new HashMap<>();
                            // When 30 counters have built up, the current id predicates,
                            // stateCount chain and counter filters are copied into a part and
                            // reset. The current id is re-added, because its remaining values go
                            // into the next part.
                            List<String> customPropertyIdPart = new ArrayList<>();
                            customPropertyIdPart.addAll(customPropertyIdList);
                            partData.put("customPropertyId", customPropertyIdPart);
                            partData.put("stateCountBuilder", stateCountBuilder.toString());
                            List<String> countColListPart = new ArrayList<>();
                            countColListPart.addAll(countColList);
                            partData.put("countColList", countColListPart);
                            customPropertyIdList.clear();
                            customPropertyIdList.add(customPropertyIdCondition);
                            countColList.clear();
                            //需要断开
                            stateCountBuilder = new StringBuilder();
                            colPartList.add(partData);
                        }

                    }
                }

            }
            // Stores the leftover conditions, fewer than 30, as the final part.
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

            for (Map<String, Object> partData: colPartList) {
                List<String> customPropertyIdPart = (List<String>)partData.get("customPropertyId");
                String stateCountBuilderPart = (String)partData.get("stateCountBuilder");
                List<String> countColListPart = (List<String>)partData.get("countColList");

                //过滤符合条件数据
                String countColFilter = String.join(" or ", countColListPart);
                //entity_id_custom_property_id
                String filterCustomPropertyId = String.join(" or ", customPropertyIdPart);
                String filterTimeList = "";
                // With windows given, another predicate keeps only the points inside each entity's
                // windows. The same text is rebuilt for every part.
                if (timeList!= null && timeList.size() > 0) {
                    //根据时间列表过滤的条件
                    List<String> entityIdCustomPropertyIdCondition = getFluxConditionByTimeList(entityIds, customPropertyIds, timeList);
                    String filterCustomPropertyIdTime = String.join(" or ", entityIdCustomPropertyIdCondition);
                    filterTimeList = String.format("and (%s) ", filterCustomPropertyIdTime);
                }

                //flux方式查询,stateCount的表达式不能写在filter内
                sql = String.format("from(bucket: \"%s/%s\") |> range(start: %s, stop: %s) |> filter(fn:(r) => (%s) and (%s) %s and r._field==\"current_value\") %s |> filter(fn:(r)=>(%s)) "
                        ,db,"autogen",startTime/1000,endTime/1000, measurementFilter, filterCustomPropertyId, filterTimeList, stateCountBuilderPart, countColFilter);

                // One query runs per part, and the run starts from all parts are appended to one
                // result.
                List<FluxTable> tables = client.getQueryApi().query(sql);
                List<Map<String, Object>> partResult = getStateResultByFlux(tables, endTime);
                if (partResult.size() > 0) {
                    result.addAll(partResult);
                }
            }

        }catch (Exception e){
            // A failure logs the last statement tried. Rows from parts that already finished are
            // still returned.
            logger.error("influxdb服务，state查询异常, entityIds:{}, customPropertyIds:{}, startTime:{}, endTime:{}, sql:{}", entityIds, customPropertyIds, startTime, endTime, sql,e);
        }finally {
            if(client != null) {
                try{
                    client.close();
                }catch (Exception e){
                    logger.error("influxdb服务，state函数的client关闭异常", e);
                }
            }
        }
        return result;
    }


    /**
     * Groups run-start records by combined id, sorts them by time, and gives each one a duration
     * up to the next run start, or up to endTime for the last. For example, starts at 1000 and
     * 4000 with endTime 10000 give durations 3000 and 6000.
     */
    private List<Map<String, Object>> getStateResultByFlux(List<FluxTable> tables, Long endTime){
        List<Map<String, Object>> result = new ArrayList<>();
        if (tables == null || tables.size() == 0) {
            return result;
        }
        Map<String, List<Map<String, Object>>> customPropertyMap = new HashMap<>();
        for (FluxTable table : tables) {
            List<FluxRecord> records = table.getRecords();
            //封装到map
            for (FluxRecord record : records) {
                Map<String, Object> valuesByRecord = record.getValues();
                // Every record must carry custom_property_id and an Instant _time, which is turned
                // into epoch milliseconds.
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
                }else{
                    stateList = new ArrayList<>();
                }
                stateList.add(customPropertyValueItem);
                customPropertyMap.put(customPropertyId, stateList);

            }
        }
        //比较器
        Comparator<Map<String, Object>> timestampComparator = (m1, m2) -> {
            Long time1 = (Long) m1.get("time");
            Long time2 = (Long) m2.get("time");
            return time1.compareTo(time2);
        };
        //排序，封装列表
        //实体id+自定义属性id组合的key
        for(String entityIdCustomPropertyId: customPropertyMap.keySet()){

            List<Map<String, Object>> stateList  = customPropertyMap.get(entityIdCustomPropertyId);
            // Keys are split at the first underscore, and a key with no underscore is skipped.
            // Series appear in the result in HashMap key order.
            String[] parts = entityIdCustomPropertyId.split("_", 2);

            if (parts.length != 2) {
                continue;
            }
            String entityId = parts[0];
            String customPropertyId = parts[1];
            // Records from different tables and parts are merged per key, so sorting by time is
            // needed before the gaps between neighbours can be taken.
            Collections.sort(stateList, timestampComparator);

            for (int i = 0; i < stateList.size(); i++) {
                Map<String, Object> currentMap = stateList.get(i);
                long duration = 0;
                Long currentTime = (Long)currentMap.get("time");
                if (i < stateList.size() - 1) {
                    Map<String, Object> nextMap = stateList.get(i + 1);
                    Long nextTime = (Long)nextMap.get("time");

                    duration = nextTime - currentTime;
                }else{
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
     * firstByTime查询数据时，最早时间使用
     * @param rs
     * @return
     */
    public Long getFirstTime(RecordSet rs){
        // The value is cached in a static field after the first computation and shared by all
        // instances. Once set, it is returned without querying again.
        if (dbFirstTime != 0L) {
            return dbFirstTime;
        }
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");

        Long firstTime = 0L;
        for (String measurement : measurements) {
            String finalMeasurement = getFinalMeasurement(db, "", measurement);
            // first(current_value) without GROUP BY gives one row per measurement, whose time is
            // that measurement's earliest point.
            String sql = String.format("select first(current_value)  from %s ", finalMeasurement);
            List<Map<String, Object>> temps = null;
            // A failed query is logged, and that measurement is skipped.
            try {
                temps = (List<Map<String, Object>>) rs.call("query", sql);
            } catch (Exception e) {
                logger.error("获取数据最早时间超时，sql:{}", sql);
            }
            if(CollectionUtils.isEmpty(temps)){
                continue;
            }
            for(Map<String, Object> temp : temps){
                Object timeObj = temp.get("time");
                Long time = DateUtil.utcStrToMillis(timeObj.toString());
                // Keeps the minimum time seen so far. 0 means nothing has been found yet.
                if (firstTime != 0L && firstTime <= time) {
                    continue;
                }
                firstTime = time;
            }
        }
        // No data falls back to now minus 180 days, which is 15552000000 ms. That value is cached
        // too, so data written later does not change it.
        if(firstTime == 0L){
            //无数据，默认前6个月
            Long nowTime = System.currentTimeMillis();
            firstTime = nowTime - 180L * 24 * 60 * 60 * 1000;
        }
        dbFirstTime = firstTime;
        return firstTime;
    }

    /**
     * For example, ("iot", "", "m") gives iot.autogen.m.
     */
    private String getFinalMeasurement(String database,String retentionPolicy, String measurement){
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }
        return String.format("%s.%s.%s", database, retentionPolicy, measurement);
    }

    private static String escapeStringLiteral(String value) {
        // Backslashes are doubled first so the escapes added for quotes are not doubled again. For
        // example, it's becomes it\'s inside a single-quoted literal.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    private static String quoteIdentifier(String identifier) {
        // For example, a"b becomes "a\"b", so the name stays one quoted identifier.
        return "\"" + identifier.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Only '/', the InfluxQL regex delimiter, is escaped: a/b becomes a\/b. A backslash and the
     * character after it are copied as a pair, so an existing \/ is not escaped again, and a
     * trailing lone backslash is doubled. All other characters are copied unchanged.
     */
    private static String escapeRegex(String pattern) {
        StringBuilder sb = new StringBuilder(pattern.length());
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '\\') {
                sb.append(c);
                sb.append(i + 1 < pattern.length() ? pattern.charAt(++i) : c);
            } else if (c == '/') {
                sb.append("\\/");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 根据实体id、属性id、时间列表进行相邻计算
     * @param rs
     * @param entityIds
     * @param customPropertyIds
     * @param startTime
     * @param endTime
     * @return
     */
    private List<Map<String,Object>> aggAdjacentByTimeList(RecordSet rs, AdjacentType adjacentType, List<String> entityIds, List<String> customPropertyIds,
                                                     Long startTime, Long endTime, List<Map<String, Object>> entityIdTimeList) {
        // Windowed form of adjacentData. Only points inside an entity's windows are computed, and
        // an empty window list returns an empty list.
        if(entityIdTimeList == null || entityIdTimeList.size() == 0){
            return new ArrayList<>();
        }
        try {
            //每个实体对应的时间Tuple
            Map<String, List<Tuple<Long, Long>>> entityIdTimeMap = new HashMap<>();
            // Builds an entity→list of (start, end) tuples. entity_id goes through toString, and
            // both times must be Long milliseconds.
            for(Map<String, Object> entityIdTime: entityIdTimeList){
                String entityId = entityIdTime.get("entity_id").toString();
                Long startTimeByCondition = (Long)entityIdTime.get("start_time");
                Long endTimeByCondition = (Long)entityIdTime.get("end_time");

                List<Tuple<Long, Long>> timeTupleByEntity = new ArrayList<>();
                if (entityIdTimeMap.containsKey(entityId)) {
                    timeTupleByEntity = entityIdTimeMap.get(entityId);
                }
                timeTupleByEntity.add(new Tuple(startTimeByCondition, endTimeByCondition));
                entityIdTimeMap.put(entityId, timeTupleByEntity);
            }

            // Seeds previous values with each series' last value in the 30 days before startTime,
            // the same way getInitLastData does.
            Map<String, Double> preCustomPropertyIdValue = new HashMap<>();
            Long beforeOneMonth = startTime - 30L * 24 * 60 * 60 * 1000;
            List<Map<String, Object>> lastData = last(rs, entityIds, customPropertyIds, beforeOneMonth, startTime);
            if(lastData != null){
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

            //实体id+属性id列表
            List<String> finalCustomPropertyIds = new ArrayList<>();
            for (String entityId : entityIds) {

                // Entities without any window are left out of the query, so their points are never
                // read.
                if (!entityIdTimeMap.containsKey(entityId)) {
                    continue;
                }

                for (String customPropertyId : customPropertyIds) {
                    String finalCustomPropertyId = entityId + "_" + customPropertyId;
                    finalCustomPropertyIds.add(finalCustomPropertyId);
                }
            }
            // When no entity has windows, nothing is queried and an empty list is returned.
            if(finalCustomPropertyIds.size() ==0){
                return new ArrayList<>();
            }
            for (String measurement : measurements) {
                Integer limit = 5000;
                Integer offset = 0;
                Boolean hasNext = true;
                // Pages 5000 rows at a time in ascending time order, and stops after a page
                // shorter than the limit.
                while (hasNext) {
                    String sql = getQuerySql(measurement, finalCustomPropertyIds, startTime, endTime, limit, offset);
                    List<Map<String, Object>> queryList = query(rs, sql);
                    if (queryList == null) {
                        queryList = new ArrayList<>();
                    }
                    if(queryList.size() < limit){
                        hasNext = false;
                    }
                    for (Map<String, Object> item : queryList) {
                        String entityIdCustomPropertyId = (String) item.get("custom_property_id");
                        String[] entityIdCustomPropertyIdPart = entityIdCustomPropertyId.split("_", 2);
                        String entityId = entityIdCustomPropertyIdPart[0];
                        String customPropertyId = entityIdCustomPropertyIdPart[1];
                        List<Tuple<Long, Long>> entityTimeList = entityIdTimeMap.get(entityId);
                        Long timeByItem = DateUtil.utcStrToMillis(item.get("time").toString());
                        //时间不符合条件跳过
                        if (!DateUtil.checkTimeValid(timeByItem, entityTimeList)) {
                            continue;
                        }
                        Double currentValue = Double.parseDouble(item.get("current_value").toString());
                        Map<String, Object> resultItem = new HashMap<>();
                        //相邻计算
                        resultItem.put("value", AdjacentUtils.getAdjacent(adjacentType, preCustomPropertyIdValue.get(entityIdCustomPropertyId), currentValue));
                        resultItem.put("entity_id", entityId);
                        resultItem.put("custom_property_id", customPropertyId);

                        resultItem.put("time", timeByItem);
                        result.add(resultItem);
                        //更新上一个数值
                        preCustomPropertyIdValue.put(entityIdCustomPropertyId, currentValue);
                    }
                    //下一页
                    offset += limit;
                }

            }
            return result;
        }catch (Exception e){
            // Any failure is logged with the adjacent type, and an empty list is returned.
            logger.error("influxdbStore 查询aggAdjacentByTimeList异常,聚合函数:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", adjacentType, entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }
}
