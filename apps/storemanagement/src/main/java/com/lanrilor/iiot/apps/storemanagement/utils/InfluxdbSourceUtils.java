/*
 * Implements the data source helper for InfluxDB, reading the metadata needed for archiving.
 * getTableList and getFirstTime take a datasource map with the keys type, url, username, password,
 * database and, for getFirstTime, table. Each opens its own connection through getConnection, runs
 * one InfluxQL query, flattens the first series of the first result into column-to-value rows, and
 * closes the connection in finally. Calls can come in any order, and the only state they share is
 * the static HTTP client builder. getClusterNodeList never connects to InfluxDB: it builds node
 * id/name pairs from configuration records instead.
 */
package com.lanrilor.iiot.apps.storemanagement.utils;

import com.lanrilor.iiot.apps.storemanagement.common.DataSourceType;
import com.lanrilor.iiot.apps.storemanagement.common.StoreConstant;
import com.lanrilor.iiot.apps.storemanagement.common.exception.StoreManagementException;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import okhttp3.OkHttpClient;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * influxdb 辅助类
 */
public class InfluxdbSourceUtils implements ISourceUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(InfluxdbSourceUtils.class);
    /**
     * One builder is shared by every connection this class opens, so the connect, read and write
     * timeouts from StoreConstant apply to all InfluxDB calls alike.
     */
    private static OkHttpClient.Builder CLIENT = new OkHttpClient.Builder()
        .connectTimeout(StoreConstant.CONNECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .readTimeout(StoreConstant.READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .writeTimeout(StoreConstant.WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS);

    /**
     * 获取 InfluxDB 数据库连接
     *
     * @param dsType     数据库类型
     * @param dsUrl      数据库地址
     * @param dsUser     数据库用户名
     * @param dsPassword 数据库密码
     * @return InfluxDB 数据库连接
     * @throws Exception 数据源类型不支持时
     */
    private InfluxDB getConnection(DataSourceType dsType, String dsUrl, String dsUser, String dsPassword) throws Exception {
        if (DataSourceType.INFLUXDB.equals(dsType)) {
            // 连接地址去掉路径中的数据库名称
            dsUrl = dsUrl.replaceAll("^(https?://[^/]+).*$", "$1");
            InfluxDB influxDB = null;
            // A blank password selects the anonymous connect overload, and the username is then
            // ignored.
            if (StringUtils.isBlank(dsPassword)) {
                influxDB = InfluxDBFactory.connect(dsUrl, CLIENT);
            } else {
                influxDB = InfluxDBFactory.connect(dsUrl, dsUser, dsPassword, CLIENT);
            }
            return influxDB;
        } else {
            // Any type other than INFLUXDB is rejected, and the message uses the type's L1 label.
            throw new StoreManagementException(String.format("数据源类型【%s】暂不支持", dsType.getL1()));
        }
    }

    /**
     * 动态读取可归档的数据库，查询数据库的表列表
     *
     * @param datasource 数据库连接信息
     * @return 表列表
     * @throws StoreManagementException 自定义 Exception
     */
    @Override
    public List<String> getTableList(Map<String, Object> datasource) throws StoreManagementException {
        List<String> rows = new ArrayList<>();

        // The type string is resolved through its L2 code, the same code used as the "type" filter
        // value in getClusterNodeList.
        DataSourceType dsType = DataSourceType.ofL2(MapUtils.getString(datasource, "type"));
        String dsUrl = MapUtils.getString(datasource, "url");
        String dsUser = MapUtils.getString(datasource, "username");
        String dsPassword = MapUtils.getString(datasource, "password");
        String dsDatabase = MapUtils.getString(datasource, "database");
        InfluxDB influxDB = null;
        try {
            // 查询数据库
            List<Map<String, Object>> rowList = new ArrayList<>();
            influxDB = this.getConnection(dsType, dsUrl, dsUser, dsPassword);
            // SHOW MEASUREMENTS returns the measurement names in one series. An empty database
            // gives no series, so series becomes null and the result list stays empty.
            QueryResult results = influxDB.query(new Query("SHOW MEASUREMENTS", dsDatabase));
            QueryResult.Result oneResult = results.getResults().get(0);
            QueryResult.Series series = oneResult.getSeries() == null || oneResult.getSeries().size() == 0 ? null : oneResult.getSeries().get(0);
            if (Objects.nonNull(series)) {
                List<String> columns = series.getColumns();
                List<List<Object>> values = series.getValues();
                for (List<Object> value : values) {
                    Map<String, Object> row = new HashMap<>();
                    for (String column : columns) {
                        // Each value is matched to its column by position. With a duplicate column
                        // name, indexOf returns the first position, so both entries would read the
                        // same value.
                        int index = columns.indexOf(column);
                        Object v = value.get(index);
                        row.put(column, v);
                    }
                    rowList.add(row);
                }
            }

            // 只需要归档 device_tag_value_ 开头的表
            for (Map<String, Object> row : rowList) {
                String tableName = MapUtils.getString(row, "name");
                // Only measurements whose name starts with the prefix device_tag_value_ are
                // returned as archivable tables.
                if (tableName.startsWith("device_tag_value_")) {
                    rows.add(tableName);
                }
            }
        } catch (Exception e) {
            // Every failure is wrapped in one StoreManagementException, from an unsupported type
            // in getConnection to the query itself.
            throw new StoreManagementException("查询数据库表列表发生异常", e);
        } finally {
            // The null check covers the case where getConnection threw before a connection was
            // assigned.
            if (!Objects.isNull(influxDB)) {
                influxDB.close();
            }
        }

        return rows;
    }

    /**
     * 获取归档数据表的最小起始时间
     *
     * @param datasource 数据库连接信息
     * @param startTime  归档起始时间
     * @param endTime    归档结束时间
     * @return 归档数据表的最小起始时间
     * @throws StoreManagementException 自定义 Exception
     */
    @Override
    public LocalDateTime getFirstTime(Map<String, Object> datasource, String startTime, String endTime) throws StoreManagementException {
        // When both bounds are given, no query is run and the start time itself is the answer,
        // parsed with DATE_TIME_DTF.
        if (StringUtils.isNotBlank(startTime) && StringUtils.isNotBlank(endTime)) {
            return LocalDateTime.parse(startTime, StoreConstant.DATE_TIME_DTF);
        }

        LocalDateTime firstTime = null;
        DataSourceType dsType = DataSourceType.ofL2(MapUtils.getString(datasource, "type"));
        String dsUrl = MapUtils.getString(datasource, "url");
        String dsUser = MapUtils.getString(datasource, "username");
        String dsPassword = MapUtils.getString(datasource, "password");
        String dsDatabase = MapUtils.getString(datasource, "database");
        String dsTable = MapUtils.getString(datasource, "table");
        InfluxDB influxDB = null;
        try {
            List<Map<String, Object>> rowList = new ArrayList<>();
            influxDB = this.getConnection(dsType, dsUrl, dsUser, dsPassword);

            StringBuilder sb = new StringBuilder();
            // 表名作为带引号的标识符拼接，避免注入
            sb.append("SELECT FIRST(ts) FROM \"").append(StringUtils.replace(dsTable, "\"", "\\\"")).append("\" ");
            // "WHERE 1 = 1" lets the optional time condition be appended with a leading AND,
            // whether or not it is present.
            sb.append("WHERE 1 = 1");
            if (StringUtils.isNotBlank(endTime)) {
                // 查询结束时间不为空时
                LocalDateTime qEndTime = LocalDateTime.parse(endTime, StoreConstant.DATE_TIME_DTF);
                // endTime is read as UTC+8 wall-clock time, turned into epoch milliseconds and
                // given the ms suffix, which InfluxQL reads as a millisecond timestamp.
                sb.append(" AND time <= ").append(qEndTime.toInstant(ZoneOffset.of("+8")).toEpochMilli()).append("ms");
            }

            LOGGER.info("查询最小时间戳SQL：{}", sb.toString());
            QueryResult results = influxDB.query(new Query(sb.toString(), dsDatabase));
            QueryResult.Result oneResult = results.getResults().get(0);
            QueryResult.Series series = oneResult.getSeries() == null || oneResult.getSeries().size() == 0 ? null : oneResult.getSeries().get(0);
            if (Objects.nonNull(series)) {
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

            // FIRST(ts) returns a single row, whose "time" column holds the timestamp as an ISO
            // string with an offset. If several rows appeared, the last non-blank one would win.
            for (Map<String, Object> row : rowList) {
                String aFirstTime = MapUtils.getString(row, "time");
                if (StringUtils.isNotBlank(aFirstTime)) {
                    // The value is parsed as ISO with an offset and converted to the same instant
                    // in UTC+8. The result is UTC+8 wall-clock time.
                    firstTime = OffsetDateTime.parse(aFirstTime, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                        .withOffsetSameInstant(ZoneOffset.of("+8")).toLocalDateTime();
                }
            }
            // With no data in range, the end time is returned in place of a real first timestamp.
            return Objects.isNull(firstTime) ? LocalDateTime.parse(endTime, StoreConstant.DATE_TIME_DTF) : firstTime;
        } catch (Exception e) {
            // The message names the storage type and the database.table pair, so the failing table
            // can be identified.
            String message = String.format("数据存储类型【%s】针对表【%s.%s】查询最小时间戳失败", dsType.getL2(), dsDatabase, dsTable);
            throw new StoreManagementException(message, e);
        } finally {
            if (!Objects.isNull(influxDB)) {
                influxDB.close();
            }
        }
    }

    /**
     * 动态查询数据库集群节点列表
     *
     * @param datasource 数据库连接信息
     * @return List< Map>
     * @throws StoreManagementException 自定义 Exception
     */
    @Override
    public List<Map<String, Object>> getClusterNodeList(Map<String, Object> datasource) throws StoreManagementException {
        List<Map<String, Object>> rows = new ArrayList<>();
        Meta meta = null;
        try {
            // Cluster endpoints come from system configuration records whose key matches
            // "influxdb.cluster". At most 1000 rows are read from offset 0, sorted by key.
            RecordSet sysConfigRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_system_configuration");
            List<Map<String, Object>> rowList = sysConfigRs.search(
                Filter.like("key", "influxdb.cluster"),
                Arrays.asList("key", "value"),
                1000, 0, "key");
            if (CollectionUtils.isNotEmpty(rowList)) {
                for (Map<String, Object> row : rowList) {
                    String key = MapUtils.getString(row, "key");
                    // Only keys matching PATTERN_INFLUXDB_ENDPOINT produce a node, with the node
                    // id taken from the pattern's first capture group. Other matching keys are
                    // skipped.
                    Matcher matcher = StoreConstant.PATTERN_INFLUXDB_ENDPOINT.matcher(key);
                    if (matcher.matches()) {
                        String nodeId = matcher.group(1);
                        String value = MapUtils.getString(row, "value");
                        String nodeName = value.replace("http://", "").split(":")[0];

                        // Each node is a map with exactly two entries, "id" and "name", and the
                        // fallback branch keeps the same shape.
                        rows.add(new HashMap<String, Object>() {
                            {
                                put("id", nodeId);
                                put("name", nodeName);
                            }
                        });
                    }
                }
            } else {
                // 不存在集群配置时，则直接把第一个系统 InfluxDB 数据库的主机视为单机节点
                RecordSet dbConfigRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_db_config");
                // The fallback takes one record, the first db config with is_sys_db true and the
                // InfluxDB L2 type. If there is none, an empty list is returned.
                List<Map<String, Object>> dbList = dbConfigRs.search(
                    Filter.AND(
                        Filter.equal("is_sys_db", true),
                        Filter.equal("type", DataSourceType.INFLUXDB.getL2())
                    ),
                    Collections.singletonList("*"),
                    1, 0, "");
                if (CollectionUtils.isNotEmpty(dbList)) {
                    Map<String, Object> db = dbList.get(0);
                    String dbUrl = MapUtils.getString(db, "url");
                    String nodeName = dbUrl.replace("http://", "").split(":")[0];
                    rows.add(new HashMap<String, Object>() {
                        {
                            // A single standalone node always gets id "1".
                            put("id", "1");
                            put("name", nodeName);
                        }
                    });
                }
            }
            return rows;
        } finally {
            // There is no catch, so exceptions from the record set lookups propagate unwrapped,
            // and destroyMeta still runs.
            CommonUtils.destroyMeta(meta);
        }
    }
}
