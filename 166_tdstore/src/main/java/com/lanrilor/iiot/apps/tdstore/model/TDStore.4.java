package com.lanrilor.iiot.apps.tdstore.model;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.tdstore.common.Column;
import com.lanrilor.iiot.apps.tdstore.common.GzipHelper;
import com.lanrilor.iiot.apps.tdstore.common.HttpUtil;
import com.lanrilor.iiot.apps.tdstore.common.MeasurementType;
import com.lanrilor.iiot.apps.tdstore.common.QualityEnum;
import com.lanrilor.iiot.apps.tdstore.common.TDStoreConstant;
import com.lanrilor.iiot.apps.tdstore.common.TDengineDataType;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_tdengine", displayName = "Tdengine工业数据库存储操作", type = SDK.Model.ModelType.Data, parent = "time_series_store")
public class TDStore extends Model {
    private static final Logger LOGGER = LoggerFactory.getLogger(TDStore.class);

    static Connection conn = null;

    static String proxyUrl = null;
    static boolean isEnableProxyUrl = true;

    static String dbUrl = null;
    static String dbUsername = null;
    static String dbPassword = null;
    static String dbName = null;
    private static final ConcurrentHashMap<String, List<Column>> STABLE_2_COLUMNS_MAP = new ConcurrentHashMap<>();

    public String batchInsert2(RecordSet rs, String measurement, List<Map<String, Object>> valuesList) throws Exception {
        try {
            if (isEnableProxyUrl) {
                if (!STABLE_2_COLUMNS_MAP.containsKey(measurement)) {
                    STABLE_2_COLUMNS_MAP.put(measurement, getStableSchema(rs, measurement));
                }
                final List<Column> columns = STABLE_2_COLUMNS_MAP.get(measurement);
                if (CollectionUtils.isNotEmpty(columns) && "TINYINT".equals(getQsColumnType(columns))) {
                    for (Map<String, Object> values : valuesList) {
                        if (values.containsKey("fields")) {
                            final Map<String, Object> fields = MapUtils.getMap(values, "fields");
                            fields.put("qs", MapUtils.getInteger(TDStoreConstant.QS_STR2INT_MAP, MapUtils.getString(fields, "qs"), QualityEnum.Good.getV1()));
                        }
                    }
                }
                String body = JSON.toJSONString(valuesList);
                byte[] compressedBody = GzipHelper.compressDataWithGzip(body.getBytes(StandardCharsets.UTF_8));
                URI uri = new URI(proxyUrl);
                String url = String.format("/TDengineProxyGzip?database=%s&measurement=%s", dbName, measurement);
                URI requestUri = uri.resolve(url);
                return HttpUtil.post(requestUri.toString(), new ByteArrayEntity(compressedBody));
            } else {
                long beforeTime = System.currentTimeMillis();
                if (!STABLE_2_COLUMNS_MAP.containsKey(measurement)) {
                    STABLE_2_COLUMNS_MAP.put(measurement, getStableSchema(rs, measurement));
                }
                final List<Column> columns = STABLE_2_COLUMNS_MAP.get(measurement);
                String pInsertSQL = makePreparedStatementSQL(measurement, columns);

                String tdWsUrl = dbUrl.replace("TAOS-RS", "TAOS-WS");
                long now = System.currentTimeMillis();
                Class.forName("com.taosdata.jdbc.ws.WebSocketDriver");
                try (Connection connection = DriverManager.getConnection(tdWsUrl, dbUsername, dbPassword);
                     PreparedStatement pStmt = connection.prepareStatement(pInsertSQL)
                ) {
                    for (Map<String, Object> values : valuesList) {
                        Map<String, Object> fieldValues = values.containsKey("fields") ? MapUtils.getMap(values, "fields") : MapUtils.getMap(values, "fieldStrs");
                        fieldValues.put("create_time", now);
                        Map<String, Object> tagValues = MapUtils.getMap(values, "tags");

                        pStmt.setString(1, makeSubTableName(measurement, columns, tagValues));

                        for (int i = 0; i < columns.size(); i++) {
                            switch (TDengineDataType.of(columns.get(i).getType().toUpperCase())) {
                                case NULL:
                                    pStmt.setNull(i + 2, Types.NULL);
                                    break;
                                case BOOL:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setBoolean(i + 2, MapUtils.getBoolean(tagValues, columns.get(i).getField()));
                                    } else {
                                        pStmt.setBoolean(i + 2, MapUtils.getBoolean(fieldValues, columns.get(i).getField()));
                                    }
                                    break;
                                case TINYINT:
                                case UTINYINT:
                                case SMALLINT:
                                case USMALLINT:
                                case INT:
                                case UINT:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setInt(i + 2, MapUtils.getInteger(tagValues, columns.get(i).getField()));
                                    } else {
                                        pStmt.setInt(i + 2, MapUtils.getInteger(fieldValues, columns.get(i).getField()));
                                    }
                                    break;
                                case BIGINT:
                                case UBIGINT:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setLong(i + 2, MapUtils.getLong(tagValues, columns.get(i).getField()));
                                    } else {
                                        pStmt.setLong(i + 2, MapUtils.getLong(fieldValues, columns.get(i).getField()));
                                    }
                                    break;
                                case FLOAT:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setFloat(i + 2, MapUtils.getFloat(tagValues, columns.get(i).getField()));
                                    } else {
                                        pStmt.setFloat(i + 2, MapUtils.getFloat(fieldValues, columns.get(i).getField()));
                                    }
                                    break;
                                case DOUBLE:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setDouble(i + 2, MapUtils.getDouble(tagValues, columns.get(i).getField()));
                                    } else {
                                        pStmt.setDouble(i + 2, MapUtils.getDouble(fieldValues, columns.get(i).getField()));
                                    }
                                    break;
                                case BINARY:
                                case VARBINARY:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setBytes(i + 2, MapUtils.getString(tagValues, columns.get(i).getField()).getBytes());
                                    } else {
                                        pStmt.setBytes(i + 2, MapUtils.getString(fieldValues, columns.get(i).getField()).getBytes());
                                    }
                                    break;
                                case VARCHAR:
                                case NCHAR:
                                case JSON:
                                case GEOMETRY:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setString(i + 2, MapUtils.getString(tagValues, columns.get(i).getField()));
                                    } else {
                                        pStmt.setString(i + 2, MapUtils.getString(fieldValues, columns.get(i).getField()));
                                    }
                                    break;
                                case TIMESTAMP:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setTimestamp(i + 2, new Timestamp(MapUtils.getLong(tagValues, columns.get(i).getField())));
                                    } else {
                                        pStmt.setTimestamp(i + 2, new Timestamp(MapUtils.getLong(fieldValues, columns.get(i).getField())));
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        pStmt.addBatch();
                    }
                    int[] exeResult = pStmt.executeBatch();
                    LOGGER.info(String.format("成功批量写入【%d】行数据至【%s】，花费毫秒数: %d", exeResult.length, measurement, (System.currentTimeMillis() - beforeTime)));
                    return "success";
                }
            }
        } catch (Exception e) {
            LOGGER.error("批量写入数据至【{}.{}】失败", dbName, measurement, e);
            return e.toString();
        }
    }

    private String makePreparedStatementSQL(String measurement, List<Column> columns) {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO `").append(dbName).append("`.`").append(measurement).append("`");
        sb.append(" (tbname,");
        for (Column column : columns) {
            sb.append("`").append(column.getField()).append("`,");
        }
        sb.setLength(sb.length() - 1);
        sb.append(")");
        sb.append(" VALUES (");
        sb.append("?,");
        for (Column column : columns) {
            sb.append("?,");
        }
        sb.setLength(sb.length() - 1);
        sb.append(")");
        return sb.toString();
    }

    private String makePreparedStatementSQL(String database, String measurement, List<Column> columns) {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO `").append(database).append("`.`").append(measurement).append("`");
        sb.append(" (tbname,");
        for (Column column : columns) {
            sb.append("`").append(column.getField()).append("`,");
        }
        sb.setLength(sb.length() - 1);
        sb.append(")");
        sb.append(" VALUES (");
        sb.append("?,");
        for (Column column : columns) {
            sb.append("?,");
        }
        sb.setLength(sb.length() - 1);
        sb.append(")");
        return sb.toString();
    }

    private String makeSubTableName(String measurement, List<Column> columns, Map<String, Object> tagsValues) {
        StringBuilder sb = new StringBuilder();
        sb.append(MeasurementType.ofL(measurement).getV()).append("_");
        for (Column column : columns) {
            if (column.getNote().equalsIgnoreCase("TAG")) {
                sb.append(MapUtils.getString(tagsValues, column.getField())).append("_");
            }
        }
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    private String makeDataBySubTable(String subTableName, List<Column> columns, Map<String, Object> tagsValues) {
        StringBuilder sb = new StringBuilder();
        sb.append(subTableName).append("_");
        for (Column column : columns) {
            if (column.getNote().equalsIgnoreCase("TAG")) {
                sb.append(MapUtils.getString(tagsValues, column.getField())).append("_");
            }
        }
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    public String batchInsert(RecordSet rs, String database, String measurement, String retentionPolicy, List<Map<String, String>> tagsList, List<Map<String, Object>> fieldsList) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        StringBuilder sbSql = new StringBuilder();
        StringBuilder sqlStr = new StringBuilder();
        StringBuilder subTName = new StringBuilder();
        StringBuilder tagStr = new StringBuilder();
        StringBuilder tagValueStr = new StringBuilder();
        StringBuilder fieldStr = new StringBuilder();
        StringBuilder fieldValueStr = new StringBuilder();
        List<String> sqls = new LinkedList<>();
        int size = fieldsList.size();
        for (int i = 0; i < size; i++) {
            Map<String, Object> fieldMap = fieldsList.get(i);
            Map<String, String> tagMap = tagsList.get(i);
            sqlStr.setLength(0);
            subTName.setLength(0);
            tagStr.setLength(0);
            tagValueStr.setLength(0);
            fieldStr.setLength(0);
            fieldValueStr.setLength(0);
            if (fieldMap.containsKey("current_value")) {
                Object value = fieldMap.get("current_value");
                subTName.append(value.getClass().getSimpleName()).append("_").append(String.join("_", tagMap.values()));
            } else if (tagMap.containsKey("alarm_id") && tagMap.containsKey("entity_id")) {
                subTName.append("sub_").append(tagMap.get("alarm_id")).append("_").append(tagMap.get("entity_id")).append("_").append(tagMap.get("is_not")).append("_").append(tagMap.get("alarm_type"));
            } else {
                subTName.append("sub_").append(String.join("_", tagMap.values()));
            }
            for (Map.Entry<String, String> tagEntry : tagMap.entrySet()) {
                String key = tagEntry.getKey();
                String value = tagEntry.getValue();
                tagStr.append(key).append(",");
                // 转义反斜杠和单引号，避免拼接的 SQL 被值打断
                tagValueStr.append("'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'") + "'").append(",");
            }
            tagStr.setLength(tagStr.length() - 1);
            tagValueStr.setLength(tagValueStr.length() - 1);
            for (Map.Entry<String, Object> fieldEntry : fieldMap.entrySet()) {
                fieldStr.append(fieldEntry.getKey()).append(",");
                Object value = fieldEntry.getValue();
                if (value instanceof Number || value instanceof Boolean) {
                    fieldValueStr.append(value).append(",");
                } else {
                    fieldValueStr.append("'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'") + "'").append(",");
                }
            }
            fieldStr.setLength(fieldStr.length() - 1);
            fieldValueStr.setLength(fieldValueStr.length() - 1);
            sqlStr.append(database).append(".").append(subTName).append(" USING ").append(database).append(".").append(measurement)
                    .append("(").append(tagStr).append(")").append(" TAGS(").append(tagValueStr).append(") ")
                    .append("(").append(fieldStr).append(")").append(" VALUES ").append("(").append(fieldValueStr).append(") ");

            if (i % 4000 == 0) {
                sbSql.append("insert into ");
            }
            sbSql.append(sqlStr);
            if (i % 4000 == 3999 && i != size - 1) {
                sqls.add(sbSql.toString());
                sbSql.setLength(0);
            }
            if (i == size - 1) {
                sqls.add(sbSql.toString());
            }

        }
        try (Statement stmt = conn.createStatement()) {
            for (String sql : sqls) {
                stmt.execute(sql);
            }
            stmt.execute(sbSql.toString());
            return "success";
        } catch (SQLException e) {
            LOGGER.error("批量插入失败", e);
            return e.toString();
        }
    }

    public List<Map<String, Object>> getColumns(RecordSet rs, String dbName, String tableName) throws Exception {
        String tableSql = String.format("describe %s.`%s`", dbName, tableName);
        List<Map<String, Object>> columnList = null;
        try {
            columnList = query(rs, tableSql);
        } catch (SQLTimeoutException e) {
            throw e;
        } catch (SQLException e) {
            LOGGER.error("TDENGINE存储模型-->查询表{}列失败", tableName);
        }
        return columnList;
    }

    public String batchInsertBySTable(RecordSet rs, String database, String sTable, Map<String, List<Map<String, Object>>> tableFields) throws Exception {
        // 获取超表定义的列信息
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        List<Map<String, Object>> columns = getColumns(rs, database, sTable);
        if (CollectionUtils.isEmpty(columns)) {
            throw new AppException(String.format("超表[%s]列信息获取失败，数据插入失败", sTable));
        }
        List<String> fields = columns.stream().map(item -> (String) item.get("field")).collect(Collectors.toList());
        fields.add(0, "tbname");
        String header = String.format("INSERT INTO %s.`%s` (%s) VALUES", dbName, sTable, String.join(",", fields));
        int maxSqlLength = 1048000;
        List<StringBuilder> sqlBatches = new ArrayList<>();
        StringBuilder currentBatch = new StringBuilder(header);
        int currentBatchLength = header.getBytes(StandardCharsets.UTF_8).length; // 包含头部长度
        try (Statement stmt = conn.createStatement()) {
            for (Map.Entry<String, List<Map<String, Object>>> entry : tableFields.entrySet()) {
                String tbName = entry.getKey();
                List<Map<String, Object>> datas = entry.getValue();
                for (Map<String, Object> data : datas) {
                    List<String> line = new ArrayList<>();
                    line.add("'" + tbName.replace("\\", "\\\\").replace("'", "\\'") + "'");

                    // 从第二个字段开始（跳过tbname）
                    for (int i = 1; i < fields.size(); i++) {
                        String field = fields.get(i);
                        Object value = data.get(field);
                        if (value instanceof Timestamp) {
                            line.add(String.valueOf(((Timestamp) value).getTime()));
                        } else if (value instanceof Number || value instanceof Boolean) {
                            line.add(String.valueOf(value));
                        } else {
                            // 空值写入 null，其余值转义后加引号
                            if (value != null) {
                                line.add("'" + value.toString().replace("\\", "\\\\").replace("'", "\\'") + "'");
                            } else {
                                line.add("null");
                            }
                        }
                    }
                    String lineStr = String.format(" (%s)", String.join(",", line));
                    int lineLength = lineStr.getBytes(StandardCharsets.UTF_8).length;

                    // 如果当前批次长度加上新行长度超过限制，将当前批次添加到列表并创建新批次
                    if (currentBatchLength + lineLength + 1 > maxSqlLength) {
                        sqlBatches.add(currentBatch);
                        currentBatch = new StringBuilder(header);
                        currentBatchLength = header.getBytes(StandardCharsets.UTF_8).length;
                    }

                    currentBatch.append(lineStr);
                    currentBatchLength += lineLength;
                }
            }

            // 添加最后一个批次（如果有数据）
            if (currentBatchLength > header.getBytes(StandardCharsets.UTF_8).length) {
                sqlBatches.add(currentBatch);
            }

            if (sqlBatches.size() > 1) {
                LOGGER.info("iiot_tdengine -> batchInsertBySTable 插入数据过大，拆分成[{}]批执行", sqlBatches.size());
            }
            // 执行所有批次
            for (StringBuilder batch : sqlBatches) {
                stmt.execute(batch.toString());
            }

            return "success";
        } catch (Exception e) {
            LOGGER.error("iiot_tdengine -> batchInsertBySTable 批量插入失败", e);
            return e.getMessage();
        }
    }
}
