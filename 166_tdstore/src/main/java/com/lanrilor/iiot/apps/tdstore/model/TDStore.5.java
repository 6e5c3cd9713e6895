package com.lanrilor.iiot.apps.tdstore.model;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.tdstore.common.Column;
import com.lanrilor.iiot.apps.tdstore.common.KeyLogUtils;
import com.lanrilor.iiot.apps.tdstore.common.TDengineDataType;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_tdengine", parent = "time_series_store", type = SDK.Model.ModelType.Data, displayName = "Tdengine工业数据库存储操作")
public class TDStore extends Model {

    private static final Logger LOGGER = LoggerFactory.getLogger(TDStore.class);
    static Connection conn = null;
    static String dbUrl = null;
    static String dbUsername = null;
    static String dbPassword = null;
    static String dbName = null;
    private static final ConcurrentHashMap<String, List<Column>> STABLE_2_COLUMNS_MAP = new ConcurrentHashMap<>();

    public String batchInsertBySTableWithDiscard(RecordSet rs, String database, String sTable, Map<String, List<Map<String, Object>>> tableFields) throws Exception {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }

        List<Map<String, Object>> columns = this.getColumns(rs, database, sTable);
        if (CollectionUtils.isEmpty(columns)) {
            throw new AppException(String.format("超表[%s]列信息获取失败，数据插入失败", sTable));
        }
        List<String> fields = columns.stream().map(item -> (String) item.get("field")).collect(Collectors.toList());

        // 动态添加 tbname 插入值，我们只需要传超表和子表的名字，底层会将数据路由到子表中
        fields.add(0, "tbname");

        // 基础SQL语句头部
        String header = String.format("INSERT INTO %s.`%s` (%s) VALUES",
                database,
                sTable,
                String.join(",", fields));

        // 常量定义
        final int MAX_SQL_LENGTH = 1_048_000;  // 最大SQL长度
        final int MAX_LINE_LENGTH = 65500;     // 最大单行长度(65500字节)
        List<StringBuilder> sqlBatches = new ArrayList<>();
        StringBuilder currentBatch = new StringBuilder(header);
        int currentBatchLength = header.getBytes(StandardCharsets.UTF_8).length;

        // 统计被丢弃的数据数量
        int discardedCount = 0;
        int totalDataCount=0;

        try (Statement stmt = TDStore.conn.createStatement()) {
            for(List<Map<String, Object>> datas:tableFields.values()){
                totalDataCount += datas.size();
            }

            // 处理每条数据
            for (Map.Entry<String, List<Map<String, Object>>> entry : tableFields.entrySet()) {
                String tbName = entry.getKey();
                List<Map<String, Object>> datas = entry.getValue();
                for (Map<String, Object> data2 : datas) {
                    // 格式化单行数据
                    List<String> line = new ArrayList<>();
                    line.add("'" + String.valueOf(tbName).replace("\\", "\\\\").replace("'", "\\'") + "'");
                    // fields 首个字段为 tbname， 所以从下标1开始遍历获取 数据 data2
                    for (int i = 1; i < fields.size(); i++) {
                        String field = fields.get(i);
                        Object value = data2.get(field);
                        if (value instanceof java.sql.Timestamp) {
                            // 将时间戳转成毫秒级
                            line.add(String.valueOf(((Timestamp) value).getTime()));
                        } else if (value instanceof Number || value instanceof Boolean) {
                            line.add(String.valueOf(value));
                        } else if (value != null) {
                            // 转义反斜杠和单引号，避免破坏SQL语句
                            line.add("'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'") + "'");
                        } else {
                            line.add("null");
                        }
                    }

                    String lineStr = String.format(" (%s)", String.join(",", line));
                    int lineLength = lineStr.getBytes(StandardCharsets.UTF_8).length;

                    // 检查单行数据是否超过最大限制
                    if (lineLength > MAX_LINE_LENGTH) {
                        discardedCount++;
                        LOGGER.warn("iiot_tdengine -> batchInsertBySTableWithDiscard 单行数据过大(大小:{}字节)，已丢弃。表名:{}，数据:{}", lineLength, tbName, data2);
                        KeyLogUtils.warn(rs.getMeta().get("iiot_log_loki"), String.format("Tdengine工业数据库存储操作-->单行数据过大(大小: %s字节)，已丢弃。表名:[%s]", lineLength, tbName));
                        continue;
                    }

                    // 检查当前批次是否需要分割
                    if (currentBatchLength + 1 + lineLength > MAX_SQL_LENGTH) {
                        sqlBatches.add(currentBatch);
                        currentBatch = new StringBuilder(header);
                        currentBatchLength = header.getBytes(StandardCharsets.UTF_8).length;
                    }
                    currentBatch.append(lineStr);
                    currentBatchLength += lineLength;
                }
            }

            // 检查是否所有数据都被丢弃了
            if (discardedCount == totalDataCount) {
                LOGGER.warn("iiot_tdengine -> batchInsertBySTableWithDiscard 所有[{}]行数据都超过64KB限制，未执行任何插入操作", totalDataCount);
                return "success";
            }

            // 添加最后一个批次（如果有数据）
            if (currentBatchLength > header.getBytes(StandardCharsets.UTF_8).length) {
                sqlBatches.add(currentBatch);
            }

            // 记录批次信息
            if (sqlBatches.size() > 1) {
                LOGGER.info("iiot_tdengine -> batchInsertBySTableWithDiscard 插入数据过大，拆分成[{}]批执行", sqlBatches.size());
            }

            // 如果有数据被丢弃，记录总数
            if (discardedCount > 0) {
                LOGGER.warn("iiot_tdengine -> batchInsertBySTableWithDiscard 共丢弃[{}]行超过64KB限制的数据", discardedCount);
            }

            // 执行所有批次
            for (StringBuilder batch : sqlBatches) {
                stmt.execute(batch.toString());
            }
        } catch (Exception e) {
            LOGGER.error("iiot_tdengine -> batchInsertBySTableWithDiscard 批量插入失败", e);
            return e.getMessage();
        }
        return "success";
    }

    public String batchInsertBySTableUseWS(RecordSet rs, String database, String sTable, Map<String, List<Map<String, Object>>> tableFields) throws Exception {
        long beforeTime = System.currentTimeMillis();
        List<Column> columns;
        // 尝试通过缓存获取stable的columns信息
        if (!STABLE_2_COLUMNS_MAP.containsKey(sTable)) {
            // 缓存没有存在，则去获取stable的columns信息，并且缓存起来
            columns = this.getStableSchema(rs, sTable);
            STABLE_2_COLUMNS_MAP.put(sTable, columns);
        } else {
            columns = STABLE_2_COLUMNS_MAP.get(sTable);
        }

        // 构造预准备sql
        String pInsertSQL = this.makePreparedStatementSQL(database, sTable, columns);

        String tdWsUrl = dbUrl.replace("TAOS-RS", "TAOS-WS");
        String result = "success";
        try {
            Class.forName("com.taosdata.jdbc.ws.WebSocketDriver");
            try (Connection connection = DriverManager.getConnection(tdWsUrl, dbUsername, dbPassword);
                 PreparedStatement pStmt = connection.prepareStatement(pInsertSQL)) {
                // 解析数据并添加到批处理
                for (Map.Entry<String, List<Map<String, Object>>> data0 : tableFields.entrySet()) {
                    String tbName = data0.getKey();
                    List<Map<String, Object>> valuesList = data0.getValue();
                    for (Map<String, Object> values : valuesList) {
                        Map<String, Object> valuesMap = getValuesMap(values, columns);
                        Map<String, Object> tagsMap = getTagsMap(values, columns);

                        pStmt.setString(1, makeDataBySubTable(tbName, columns, tagsMap));
                        for (int i = 0; i < columns.size(); i++) {
                            String type = columns.get(i).getType().toUpperCase();
                            TDengineDataType dataType = TDengineDataType.of(type);
                            switch (dataType) {
                                case NULL:
                                    pStmt.setNull(i + 2, Types.NULL);
                                    break;
                                case BOOL:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setBoolean(i + 2, MapUtils.getBoolean(tagsMap, columns.get(i).getField()));
                                        break;
                                    }
                                    pStmt.setBoolean(i + 2, MapUtils.getBoolean(valuesMap, columns.get(i).getField()));
                                    break;
                                case TINYINT:
                                case UTINYINT:
                                case SMALLINT:
                                case USMALLINT:
                                case INT:
                                case UINT:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setInt(i + 2, MapUtils.getInteger(tagsMap, columns.get(i).getField()));
                                        break;
                                    }
                                    pStmt.setInt(i + 2, MapUtils.getInteger(valuesMap, columns.get(i).getField()));
                                    break;
                                case BIGINT:
                                case UBIGINT:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setLong(i + 2, MapUtils.getLong(tagsMap, columns.get(i).getField()));
                                        break;
                                    }
                                    pStmt.setLong(i + 2, MapUtils.getLong(valuesMap, columns.get(i).getField()));
                                    break;
                                case FLOAT:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setFloat(i + 2, MapUtils.getFloat(tagsMap, columns.get(i).getField()));
                                        break;
                                    }
                                    pStmt.setFloat(i + 2, MapUtils.getFloat(valuesMap, columns.get(i).getField()));
                                    break;
                                case DOUBLE:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setDouble(i + 2, MapUtils.getDouble(tagsMap, columns.get(i).getField()));
                                        break;
                                    }
                                    pStmt.setDouble(i + 2, MapUtils.getDouble(valuesMap, columns.get(i).getField()));
                                    break;
                                case BINARY:
                                case VARBINARY:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setBytes(i + 2, MapUtils.getString(tagsMap, columns.get(i).getField()).getBytes());
                                        break;
                                    }
                                    pStmt.setBytes(i + 2, MapUtils.getString(valuesMap, columns.get(i).getField()).getBytes());
                                    break;
                                case VARCHAR:
                                case NCHAR:
                                case JSON:
                                case GEOMETRY:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setString(i + 2, MapUtils.getString(tagsMap, columns.get(i).getField()));
                                        break;
                                    }
                                    pStmt.setString(i + 2, MapUtils.getString(valuesMap, columns.get(i).getField()));
                                    break;
                                case TIMESTAMP:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setTimestamp(i + 2, new Timestamp(MapUtils.getLong(tagsMap, columns.get(i).getField())));
                                        break;
                                    }
                                    pStmt.setTimestamp(i + 2, new Timestamp(MapUtils.getLong(valuesMap, columns.get(i).getField())));
                                    break;
                            }
                        }
                        pStmt.addBatch();
                    }
                }

                // 执行批处理
                int[] exeResult = pStmt.executeBatch();
                LOGGER.info(String.format("成功批量写入【%d】行数据至【%s】，花费毫秒数: %d", exeResult.length, sTable, System.currentTimeMillis() - beforeTime));
            }
        } catch (Exception e) {
            result = e.toString();
            LOGGER.error("批量写入数据至【{}.{}】失败", dbName, sTable, e);
        }
        return result;
    }

    private Map<String, Object> getTagsMap(Map<String, Object> values, List<Column> columns) {
        Map<String, Object> result = new HashMap<>();

        for (Column column : columns) {
            if (column.getNote().equalsIgnoreCase("TAG")) {
                result.put(column.getField(), MapUtils.getString(values, column.getField()));
            }
        }

        if (MapUtils.isEmpty(result)) {
            LOGGER.error("iiot_tdengine-> getTagsMap 没有找到TAG字段, column:[{}], values:[{}]", JSONObject.toJSONString(columns), JSONObject.toJSONString(values));
        }

        return result;
    }

    // 从一行数据中取出非TAG列的值
    private Map<String, Object> getValuesMap(Map<String, Object> values, List<Column> columns) {
        Map<String, Object> result = new HashMap<>();

        for (Column column : columns) {
            if (!column.getNote().equalsIgnoreCase("TAG")) {
                result.put(column.getField(), MapUtils.getString(values, column.getField()));
            }
        }

        if (MapUtils.isEmpty(result)) {
            LOGGER.error("iiot_tdengine-> getValuesMap 没有找到数据字段, column:[{}], values:[{}]", JSONObject.toJSONString(columns), JSONObject.toJSONString(values));
        }

        return result;
    }

    public Boolean batchInsertToNormalTable(RecordSet rs, String database, String table, List<Map<String, Object>> tableFields) throws Exception {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }

        List<Map<String, Object>> columns = this.getColumns(rs, database, table);
        if (CollectionUtils.isEmpty(columns)) {
            throw new AppException(String.format("普通表[%s]列信息获取失败，数据插入失败", table));
        }
        List<String> fields = columns.stream().map(item -> (String) item.get("field")).collect(Collectors.toList());
        StringBuilder sb = new StringBuilder();

        // 基础SQL语句头部
        sb.append(String.format("INSERT INTO %s.`%s` (%s) VALUES",
                database,
                table,
                String.join(",", fields)));

        // 处理每条数据
        for (Map<String, Object> data : tableFields) {
            // 格式化单行数据
            List<String> line = new ArrayList<>();
            for (int i = 0; i < fields.size(); i++) {
                String field = fields.get(i);
                Object value = data.get(field);
                if (value instanceof java.sql.Timestamp) {
                    // 将时间戳转成毫秒级
                    line.add(String.valueOf(((Timestamp) value).getTime()));
                } else if (value instanceof Number || value instanceof Boolean) {
                    line.add(String.valueOf(value));
                } else if (value != null) {
                    // 转义反斜杠和单引号，避免破坏SQL语句
                    line.add("'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'") + "'");
                } else {
                    line.add("null");
                }
            }
            sb.append(String.format(" (%s)", String.join(",", line)));
        }

        try (Statement stmt = TDStore.conn.createStatement()) {
            stmt.execute(sb.toString());
        } catch (Exception e) {
            LOGGER.error("iiot_tdengine -> createDataToNormalTable 批量插入失败", e);
            return false;
        }
        return true;
    }

    public List<Map<String, Object>> queryMin(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds,
                                              List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }

        String query = this.getAggregationSql(database, retentionPolicy, measurement, "min", "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(rs, query);
    }

    public List<Map<String, Object>> queryMax(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds,
                                              List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }

        String query = this.getAggregationSql(database, retentionPolicy, measurement, "max", "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(rs, query);
    }

    public List<Map<String, Object>> queryMean(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds,
                                               List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }

        String query = this.getAggregationSql(database, retentionPolicy, measurement, "avg", "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(rs, query);
    }

}
